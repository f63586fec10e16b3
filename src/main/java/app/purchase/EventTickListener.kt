package app.purchase

/**
 * A source of tips: for each of its channels, whether the tip is due, and the tip card.
 */
interface EventTickListener {
    fun isEnabled(channel: Channel): Boolean

    fun createStep(channel: Channel, listener: OnboardingDialog.DialogListener): OnboardingDialog
}

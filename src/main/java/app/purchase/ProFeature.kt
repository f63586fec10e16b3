package app.purchase

/** Pro features that bring their own page into the pro onboarding. */
enum class ProFeature {
    PRO_ONBOARDING_CALENDAR
}

/** A pro feature's onboarding page provider, registered with BillingManager.addListener(provider, notifyNow). */
interface BillingReadyListener {
    /** The pro state changed (or the provider asked to hear it at once). */
    fun onEventTick()

    fun onBillingReady(feature: ProFeature): Boolean
    fun createOnboardingPage(feature: ProFeature, callback: OnboardingDialog.DialogListener): OnboardingDialog
}

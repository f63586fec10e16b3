package dralalio.launcher.icon

/**
 * Wraps an already resolved string so it can serve as a LabelProvider.
 */
class LabelResult(private val label: String) : LabelProvider() {
    override fun getLabel(): String = label
}

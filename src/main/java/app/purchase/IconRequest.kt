package app.purchase

/**
 * One app component of one user (by serial), with its item id when it is a stored app: an icon
 * pack looks its drawable up by it, and an app update carries it.
 */
data class IconRequest(val packageName: String, val className: String, val userId: Long, val id: Int = 0)

/** The label stored with an icon, if any. */
fun labelResultOf(result: dralalio.launcher.icon.IconLoader.QueryResult?): dralalio.launcher.icon.LabelResult? =
    result?.label?.let { dralalio.launcher.icon.LabelResult(it) }

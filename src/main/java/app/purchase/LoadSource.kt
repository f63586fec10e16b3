package app.purchase

/**
 * Where the pro screen was opened from.
 */
enum class LoadSource {
    UNKNOWN, FEATURE_PREVIEW, SETTINGS, TASKER
}

package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Records are compared across sources by id, packageName and userId, with lastChangedTimestamp
 * deciding whether a matched pair has changed.
 */
interface ShortcutRecord {

    /**
     * iconDpi is passed through to the implementation to pick the icon density.
     */
    fun getIcon(iconDpi: Int): Drawable?
    /**
     * The id of the record.
     */
    val id: String

    /**
     * Id of the user the record belongs to.
     */
    val userId: Long

    /**
     * The name of the package that published the record.
     */
    val packageName: String

    /**
     * The short label, else the long label, else an empty string.
     */
    val label: String
        get() = shortLabel?.toString() ?: longLabel?.toString() ?: ""

    /**
     * A short human readable name for the record.
     */
    val shortLabel: CharSequence?

    /**
     * A longer human readable name for the record.
     */
    val longLabel: CharSequence?

    /**
     * Rank of the record.
     */
    val rank: Int

    /**
     * Message describing why a shortcut is disabled.
     */
    val disabledMessage: CharSequence?

    /**
     * Categories of the record.
     */
    val categories: Set<String>

    /**
     * Intents that this record will launch.
     */
    val intents: Array<Intent?>

    /**
     * Activity that should be launched as part of launching the record.
     */
    val activity: ComponentName?

    /**
     * Whether the record is pinned.
     */
    val isPinned: Boolean

    /**
     * Whether the record is dynamic.
     */
    val isDynamic: Boolean

    /**
     * Whether the record is declared in the app's manifest.
     */
    val isDeclaredInManifest: Boolean

    /**
     * Whether the record is currently enabled.
     */
    val isEnabled: Boolean

    /**
     * Time the record was last changed.
     */
    val lastChangedTimestamp: Long

    /**
     * Whether the record is flagged.
     */
    val isFlagged: Boolean
}

/*
 * Holds one shortcut's data as a ShortcutRecord, taken mostly from constructor values. Categories
 * and intents start empty and are replaced whole by their setters, which keep the caller's set or
 * array rather than copying it. isFlagged and isDeclaredInManifest always return true through
 * constant private fields.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutInfoImpl(
    private val shortcutId: String,
    override val packageName: String,
    override val shortLabel: CharSequence,
    override val longLabel: CharSequence,
    override val activity: ComponentName,
    override val userId: Long,
    override val disabledMessage: CharSequence,
    private val icon: Drawable,
    override val rank: Int,
    private val enabled: Boolean
) : ShortcutRecord {

    /**
     * Both stay false unless a caller sets them.
     */
    override var isDynamic: Boolean = false
    override var isPinned: Boolean = false
    /**
     * Read once at construction, so it marks when this object was made, not when the shortcut
     * changed.
     */
    override val lastChangedTimestamp: Long = System.currentTimeMillis()
    private var categorySet: Set<String> = emptySet()
    override val categories: Set<String> get() = categorySet
    private var intentArray: Array<Intent> = emptyArray()
    @Suppress("UNCHECKED_CAST")
    override val intents: Array<Intent?> get() = intentArray as Array<Intent?>
    private val isMutable: Boolean = true
    private val isLongLived: Boolean = true

    fun setCategories(set: Set<String>) {
        categorySet = set
    }

    fun setIntents(intents: Array<Intent>) {
        this.intentArray = intents
    }

    override val isFlagged: Boolean get() = isLongLived

    /**
     * The density is ignored; every density returns the same drawable.
     */
    override fun getIcon(iconDpi: Int): Drawable = icon

    override val id: String get() = shortcutId

    override val isDeclaredInManifest: Boolean get() = isMutable

    override val isEnabled: Boolean get() = enabled
}

package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

import common.SetFactory

class ShortcutInfoImpl(
    private val shortcutId: String,
    private val packageName: String,
    private val shortLabel: CharSequence,
    private val longLabel: CharSequence,
    private val activity: ComponentName,
    private val userId: Long,
    private val disabledMessage: CharSequence,
    private val icon: Drawable,
    private val rank: Int,
    private val enabled: Boolean
) : ShortcutRecord {

    private var isDynamic: Boolean = false
    private var isPinned: Boolean = false
    /**
     * Fixed when the object is built; the setters below never refresh it.
     */
    private val lastChangedTimestamp: Long = System.currentTimeMillis()
    /**
     * Empty until setCategories is called. The setter keeps the caller's set itself, not a copy.
     */
    private var categories: Set<String> = SetFactory.emptySet()
    /**
     * Empty until setIntents is called; the same array reference is stored and returned, so later
     * changes to it show through getIntents.
     */
    private var intents: Array<Intent> = emptyArray()
    /**
     * This flag and the next are always true; no setter changes them.
     */
    private val isMutable: Boolean = true
    private val isLongLived: Boolean = true

    override fun getPackageName(): String = shortcutId

    fun setCategories(set: Set<String>) {
        categories = set
    }

    override fun getCategories(): Set<String> = categories

    override fun getIntents(): Array<Intent> = intents

    override fun isPinned(): Boolean = isDynamic

    override fun getLastChangedTimestamp(): Long = lastChangedTimestamp

    override fun getLongLabel(): CharSequence = longLabel

    fun setIntents(intents: Array<Intent>) {
        this.intents = intents
    }

    override fun isFlagged(): Boolean = isLongLived

    /**
     * The index is ignored; every index returns the same drawable.
     */
    override fun getIcon(index: Int): Drawable = icon

    override fun isDynamic(): Boolean = isPinned

    override fun getId(): String = packageName

    override fun getDisabledMessage(): CharSequence = disabledMessage

    override fun getRank(): Int = rank

    override fun getUserId(): Long = userId

    override fun getActivity(): ComponentName = activity

    override fun isDeclaredInManifest(): Boolean = isMutable

    override fun getShortLabel(): CharSequence = shortLabel

    override fun isEnabled(): Boolean = enabled
}

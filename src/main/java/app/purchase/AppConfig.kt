package app.purchase

import android.content.SharedPreferences
import androidx.core.content.edit
import dralalio.launcher.core.AppComponent

/** An app's or shortcut's own settings: its actions and those chosen as its swipe actions. */
class AppConfig(val item: ItemInfo, val actions: List<ItemInfo>, val swipeActions: List<ItemInfo>)

/** The per-item settings of apps and shortcuts (types 0 and 2), kept in the preferences. */
class AppConfigStore(private val core: AppComponent) {

    /** Reads the item's actions (its shortcuts), so it runs off the main thread; null for other types. */
    fun load(item: ItemInfo): AppConfig? {
        val type = item.getItemType()
        if (type != 0 && type != 2) return null
        val actions = core.shortcutManager.itemsFor(item)
        val chosen = core.preferences.getString(keyFor(item), "")!!.split(',').filter { it.isNotEmpty() }.map { it.toInt() }
        return AppConfig(item, actions, actions.filter { it.itemModel.getIndex() in chosen })
    }

    fun saveSwipeActions(item: ItemInfo, swipeActions: List<ItemInfo>) = core.preferences.edit {
        putString(keyFor(item), swipeActions.joinToString(",") { it.itemModel.getIndex().toString() })
    }

    private fun keyFor(item: ItemInfo) = "dralalio.launcher.key.SWIPE_ACTIONS_" + item.itemModel.getIndex()
}

/** A boolean preference read and written under its key. */
class BooleanSetting(private val preferences: SharedPreferences, private val key: String, private val default: Boolean) {
    fun get() = preferences.getBoolean(key, default)

    fun set(value: Boolean) = preferences.edit { putBoolean(key, value) }
}

/** The swipe-actions switch of the actions popup's edit dialog; off until it is turned on. */
val SharedPreferences.swipeActionsEnabled get() = BooleanSetting(this, "dralalio.launcher.key.SWIPE_ACTIONS_ENABLED", false)

/*
 * Presents one notification entry as a list tile. Identity, content comparison and view binding
 * are delegated to the entry, and clicks go to the entry and then to the component's session. The
 * position, locked and selected values are fixed at construction.
 */
package dralalio.launcher.notification

import android.view.View
import app.purchase.CardType
import app.purchase.Clock
import app.purchase.ExtraEntry
import app.purchase.FeatureFlags
import app.purchase.IndexedSource
import app.purchase.TileAdapter
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ApiLevels as BuildVersion

class NotificationItem(appComponent: AppComponent, val entry: NotificationEntry,
        private val position: Int, private val locked: Boolean,
        private val selected: Boolean) :
        ExtraEntry(appComponent, 5, Clock.nextOffsetId()), IndexedSource {

    /** A tile whose binding state is already prepared ([state] is the entry's). */
    constructor(appComponent: AppComponent, entry: NotificationEntry, state: BindingState, position: Int,
                locked: Boolean, selected: Boolean) : this(appComponent, entry, position, locked, selected)

    /** The prepared binding state (its key selects the tile). */
    val bindingState: BindingState get() = entry.getOrCreateState()

    init {
        // Flags are computed once from the entry's dismissibility, so a later change in the entry
        // does not update them.
        flags = if (entry.isDismissible) 3 else 0
    }

    override val item: CardType
        get() = CardType.NOTIFICATION

    override fun isSameItem(other: ExtraEntry): Boolean =
        (this === other) || (other is NotificationItem && entry.isSameEntry(other.entry))

    /**
     * Only another notification item is accepted, and any other entry type throws
     * IllegalArgumentException.
     */
    override fun hasSameContent(other: ExtraEntry): Boolean =
        if (other is NotificationItem) {
            entry.isSameNotification(other.entry) && entry.hasSameActionCounts(other.entry)
        } else throw IllegalArgumentException("Failed requirement.")

    override fun bind(holder: TileAdapter.TileViewHolder) {
        entry.bindActions(appComponent, holder as TileAdapter.NotificationActionsViewHolder,
            selected)
    }

    override fun onMoved(from: Int, to: Int) {
        // The session scrolls to the old position only when the entry reports that it was
        // cancelled.
        if (entry.cancelIfDismissible(appComponent, false)) {
            appComponent.session.scrollActiveTo(from)
        }
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        // A locked item ignores every click before the entry sees it.
        if (locked) return
        if (entry.onContentClick(appComponent, view)) {
            val model = appComponent.session.findActiveDialog()
            if (model != null) {
                appComponent.session.openFromDialog(model)
            }
        }
    }

    /**
     * Returns true, and shows the popup, only on Android 10 or later with the popup flag enabled.
     * Below Android 10 the flag is never read.
     */
    override fun onLongClick(holder: TileAdapter.TileViewHolder, view: View): Boolean =
        BuildVersion.isAtLeastAndroid10 && FeatureFlags.notificationPopup.isEnabled.also {
            if (it) entry.showPopup(view)
        }

    override val count: Int get() = position

    /**
     * Equality needs both the base equality and an equal entry, and hashCode combines the same two
     * parts so equal items hash alike.
     */
    override fun equals(other: Any?): Boolean =
        (this === other) || (other is NotificationItem && super.equals(other) &&
                entry == other.entry)

    override fun hashCode(): Int = 31 * super.hashCode() + entry.hashCode()
}

package app.purchase

import android.view.View
import dralalio.launcher.core.AppComponent

/**
 * The at-a-glance entry at the top of home (clock, date, battery, next event, weather), drawn by
 * AtAGlanceTile (view type 7).
 */
class ClockHsi(
    appComponent: AppComponent,
    private val showClock: Boolean,
    private val showCalendar: Boolean,
    private val swapped: Boolean,
    private val width: Int
) : ExtraEntry(appComponent, 7, Clock.idFromInt(0)), HomeHsi {

    override fun type(): HsiType = HsiType.CLOCK

    override fun position(): Int = if (swapped) 1 else 0

    /** A clock swapped beside the widget (width -2) takes the span stored for it. */
    override fun getSpanCount(): Int = if (width < 0) appComponent.settings.clockSpan() else width

    override fun bind(holder: TileAdapter.TileViewHolder) {
        val tile = holder as? AtAGlanceTile ?: return
        val clockVisibility = if (showClock) View.VISIBLE else View.GONE
        tile.clockView.visibility = clockVisibility
        tile.dateView.visibility = clockVisibility
        tile.agendaContainer.visibility = if (showCalendar) View.VISIBLE else View.GONE
        tile.bindClock(appComponent.lockHandler)
    }

    override fun hasSameContent(other: ExtraEntry): Boolean =
        other is ClockHsi && showClock == other.showClock && showCalendar == other.showCalendar &&
                swapped == other.swapped && width == other.width

    override fun equals(other: Any?): Boolean = other is ClockHsi && hasSameContent(other)

    override fun hashCode(): Int = stableId.hashCode()
}

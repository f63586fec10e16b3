package app.purchase

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Disposable
import dralalio.launcher.weather.WeatherProvider
import java.util.Collections
import java.util.WeakHashMap

/**
 * Owns what the at-a-glance tile shows: builds its sources (battery, calendar, weather), keeps
 * their latest values as one [State] and redraws the tiles on a change or a clock tick.
 */
class EventUpdateCallback(private val appComponent: AppComponent) : ClockWidget.OnTickListener, Disposable {

    /** One snapshot of the tile's values; equal snapshots need no redraw. */
    data class State(
        val event: CurrentEvent? = null,
        val weather: WeatherProvider.WeatherPreview? = null,
        val battery: BatteryReceiver.BatteryStatus? = null,
    )

    var state = State()
        private set

    private val tiles: MutableSet<AtAGlanceTile> = Collections.newSetFromMap(WeakHashMap())

    val battery = BatteryReceiver(this, appComponent.backupManager.dispatcher, appComponent.context)
    val calendar = CalendarEventProvider(this, appComponent)
    val weather = WeatherProvider(this, appComponent)

    init {
        appComponent.lockHandler.addListener(this)
        appComponent.addListener(this)
        onChanged()
    }

    /** A shown tile registers here to be redrawn. */
    fun attach(tile: AtAGlanceTile) {
        tiles += tile
    }

    fun onChanged() {
        // The forecast shows only while weather is on and the user is pro.
        val preview = if (appComponent.weather.getWeatherEnabled()) weather.getPreview() else null
        state = State(calendar.getCurrentEvent(), preview, battery.status)
        refreshTiles()
    }

    fun onEventChanged() = onChanged()

    fun onPreviewChanged() = onChanged()

    override fun onTimeChanged(time: Long) {
        refreshTiles()
    }

    private fun refreshTiles() {
        tiles.toList().forEach { it.bindClock(appComponent.lockHandler) }
    }

    override fun dispose() {
        appComponent.lockHandler.removeListener(this)
        battery.dispose()
        calendar.release()
        weather.stop()
    }
}

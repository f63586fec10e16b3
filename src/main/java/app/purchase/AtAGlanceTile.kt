/*
 * Home-screen tile that shows a clock, date, weather, battery level and the current agenda event,
 * reading the data from host.helper's state. On construction it looks up its views, wires click,
 * long-click and touch handlers, and registers with host.helper. bindClock fills in the time and
 * date from a ClockWidget and then calls refreshContent. refreshContent compares the new state
 * with lastState, so weather and battery views are rewritten only when their values change. The
 * event views are also redrawn on every pass while the event is active.
 */
package app.purchase

import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class AtAGlanceTile(
    host: AppComponent,
    listener: TileInteractionListener,
    group: ViewGroup,
) : TileAdapter.TileViewHolder(host, listener, LayoutInflater.from(group.context).inflate(R.layout.home_tile_at_a_glance, group, false)) {

  val clockView: TextView
  val dateView: TextView
  private val weatherIcon: ImageView
  private val temperatureView: TextView
  private val batteryView: TextView

  val eventPrimaryView: TextView
  private val eventSecondaryView: TextView
  val agendaContainer: View
  /**
   * State from the last full refreshContent pass. It is null until the first pass, so every
   * previous field reads as null then.
   */
  private var lastState: EventUpdateCallback.State? = null

  /** Forwards a tap released on the tile to the home screen as a wallpaper tap at the screen position. */
  private class TapListener(private val component: AppComponent) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
      if (event.action == MotionEvent.ACTION_UP) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val actionIndex = event.actionIndex
        // Adds the view's screen position to the pointer's offset within it, truncating the
        // fractions. A view at (100, 400) tapped at (20.7, 30.2) gives (120, 430).
        location[0] = location[0] + event.getX(actionIndex).toInt()
        location[1] = location[1] + event.getY(actionIndex).toInt()
        component.permissionChecks.dispatcher.sendAction(HomeAction.TAP_ON_WALLPAPER, Point(location[0], location[1]))
      }
      // Returning false leaves the event unconsumed, so other handling of the same touch still
      // runs.
      return false
    }
  }

  init {
    clockView = itemView.findViewById(R.id.clock)
    dateView = itemView.findViewById(R.id.date)
    weatherIcon = itemView.findViewById(R.id.weather_icon)
    temperatureView = itemView.findViewById(R.id.weather_temperature)
    batteryView = itemView.findViewById(R.id.battery_text)
    eventPrimaryView = itemView.findViewById(R.id.event_text_primary)
    eventSecondaryView = itemView.findViewById(R.id.event_text_secondary)
    agendaContainer = itemView.findViewById(R.id.agenda_container)
    listener.attachClickListener(this, clockView)
    listener.attachClickListener(this, agendaContainer)
    listener.attachLongClickListener(this, agendaContainer)
    clockView.typeface = host.textProvider.fontSet.getTypeface(false, false)
    // Fills the event, weather and battery views from the helper's current state before the tile
    // attaches itself to host.helper at the end of init.
    refreshContent()
    itemView.setOnTouchListener(TapListener(host))
    // The weather preview opens the weather settings.
    weatherIcon.setOnClickListener { host.weather.showLocationSourceDialog() }
    temperatureView.setOnClickListener { host.weather.showLocationSourceDialog() }
    host.helper.attach(this)
  }

  /** Shows the clock's current time and date, then the agenda. */
  fun bindClock(clock: ClockWidget) {
    clockView.text = clock.currentText
    dateView.text = clock.formatDate()
    refreshContent()
  }

  override fun isDragEnabled(): Boolean = true

  fun refreshContent() {
    val state = host.helper.state
    val last = lastState
    val current = System.currentTimeMillis()
    val previousEvent = last?.event
    val event = state.event
    // The event views are redrawn when the event differs from the last pass. While the event is
    // active at the current time they are redrawn on every pass, because the secondary text is
    // built from the current time.
    if (previousEvent != event || (event != null && event.isActiveAt(current))) {
      eventPrimaryView.run {
        val text = event?.primaryText()
        if (!text.isNullOrEmpty()) {
          visibility = View.VISIBLE
          setText(text)
        } else {
          visibility = View.GONE
        }
      }
      eventSecondaryView.run {
        val text = event?.secondaryText(current)
        if (!text.isNullOrEmpty()) {
          visibility = View.VISIBLE
          setText(text)
        } else {
          visibility = View.GONE
        }
      }
    }
    // An unchanged state skips the weather and battery checks, and lastState already holds it.
    if (lastState == state) return
    val previousWeather = last?.weather
    val weather = state.weather
    // On the first pass a null weather equals the null previous value, so these views keep their
    // inflated visibility.
    if (previousWeather != weather) {
      temperatureView.run {
        val text = weather?.displayTemperature
        if (!text.isNullOrEmpty()) {
          visibility = View.VISIBLE
          setText(text)
        } else {
          visibility = View.GONE
        }
      }
      weatherIcon.run {
        // The icon shows whenever weather is non-null, but the temperature hides on an empty
        // string, so the icon can appear without a temperature.
        visibility = if (weather != null) View.VISIBLE else View.GONE
        setImageDrawable(weather?.createIcon(itemView.context))
      }
    }
    val previousBattery = last?.battery
    val battery = state.battery
    if (previousBattery != battery) {
      batteryView.run {
        val text = battery?.percentage
        if (!text.isNullOrEmpty()) {
          visibility = View.VISIBLE
          setText(text)
        } else {
          visibility = View.GONE
        }
      }
    }
    // Recorded only after all three groups are compared, so the next pass diffs against this
    // state.
    lastState = state
  }

  /**
   * Wraps the superclass's string in a fixed prefix and a closing brace.
   */
  override fun toString(): String = "DgvlzxaLevE4U1sIb5RB{" + super.toString() + "}"
}

/*
 * Fills a weather preferences view with a clock and date, a looping preview of sample weather
 * items and, when showLocation is set, location and units rows. The ChoiceItem passed to invoke is
 * the coroutine scope for the preview loop, which never ends by itself and so runs until that
 * scope is cancelled. Row click listeners receive this binder and reach the weather manager's
 * choosers through its dialogAction.
 */
package dralalio.launcher.weather

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import dralalio.launcher.R

import androidx.core.content.ContextCompat
import android.transition.TransitionManager

import dralalio.launcher.dialog.ChoiceItem

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WeatherViewBinder(
    val dialogAction: WeatherPrefDialogAction,
    private val showLocation: Boolean
): (ChoiceItem, View) -> Unit {
    override fun invoke(choiceItem: ChoiceItem, view: View) {
        return bindView(choiceItem, view)
    }

    private fun bindView(choiceItem: ChoiceItem, view: View) {
        val locationButton = view.findViewById<View>(R.id.location_button)
        val useMetricButton = view.findViewById<View>(R.id.use_metric_button)

        val group = view.findViewById<ViewGroup>(R.id.at_a_glance_view)
        val icon = group.findViewById<ImageView>(R.id.weather_icon)
        val temperature = group.findViewById<TextView>(R.id.weather_temperature)

        // The provider cache is reloaded before any preview items or summaries are read from the
        // manager below.
        dialogAction.manager.provider.reloadCache()
        val clock = dialogAction.manager.app.clock

        val poweredBy = view.findViewById<View>(R.id.powered_by)
        poweredBy.setOnClickListener(PoweredByClickListener(group))

        val clockView = view.findViewById<TextView>(R.id.clock)
        clockView.text = clock.currentText
        clockView.typeface = dialogAction.manager.app.textProvider.fontSet.getTypeface(false, false)

        view.findViewById<TextView>(R.id.date).text = clock.formatDate()

        // Preview icons load through this wrapper, so they resolve against the theme
        // WeatherManager picks for the group's context.
        val themeRes = WeatherManager.themeResFor(group.context)
        val context = ContextThemeWrapper(group.context, themeRes)

        val list = dialogAction.manager.getPreviewItems()
        // Both start hidden so the first item fades in after the initial 800 ms wait rather than
        // appearing at once.
        icon.visibility = View.INVISIBLE
        temperature.visibility = View.INVISIBLE
        // Cycles through the preview items, showing each one and then hiding it again
        choiceItem.launch {
            delay(800)
            var i = 0
            while (true) {
                // The list must not be empty, since i % 0 throws; otherwise the index wraps, e.g.
                // with 3 items i = 4 shows item 1.
                val previewItem = list[i % list.size]
                // Visibility and content changes made after this call are animated by the
                // transition on the next layout pass.
                TransitionManager.beginDelayedTransition(group)
                icon.visibility = View.VISIBLE
                temperature.visibility = View.VISIBLE
                icon.setImageDrawable(previewItem.loadIcon(context))
                temperature.text = previewItem.displayTemperature
                // Each item is shown for 1600 ms and hidden for 800 ms, so one full step takes
                // 2400 ms.
                delay(1600)
                TransitionManager.beginDelayedTransition(group)
                icon.visibility = View.INVISIBLE
                temperature.visibility = View.INVISIBLE
                delay(800)
                ++i
            }
        }

        if (showLocation) {
            // View.findViewById checks the view's own id first, so this returns locationButton
            // itself and the child lookups below search inside it.
            val locationItemButton = locationButton.findViewById<View>(R.id.location_button)
            locationItemButton.findViewById<ImageView>(R.id.icon_image_view)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        locationItemButton.context,
                        R.drawable.ic_location_on_24dp
                    )
                )
            locationItemButton.findViewById<TextView>(R.id.header_text_view).text =
                locationItemButton.context.getText(R.string.pref_weather_location)
            locationItemButton.findViewById<TextView>(R.id.content_text_view).text =
                dialogAction.manager.getLocationSummary()
            locationItemButton.setOnClickListener(LocationButtonListener(this@WeatherViewBinder))

            val useMetricItemButton = useMetricButton.findViewById<View>(R.id.use_metric_button)
            useMetricItemButton.findViewById<ImageView>(R.id.icon_image_view)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        useMetricItemButton.context,
                        R.drawable.ic_straighten_24dp
                    )
                )
            useMetricItemButton.findViewById<TextView>(R.id.header_text_view).text =
                useMetricItemButton.context.getText(R.string.pref_weather_units)
            // The label follows the stored units flag: the metric string when useMetricUnits
            // returns true, imperial otherwise.
            useMetricItemButton.findViewById<TextView>(R.id.content_text_view).text =
                useMetricItemButton.context.getText(
                    if (dialogAction.manager.useMetricUnits()) {
                        R.string.weather_unit_metric
                    } else {
                        R.string.weather_unit_imperial
                    }
                )
            useMetricItemButton.setOnClickListener(
                UnitsButtonListener(
                    this@WeatherViewBinder,
                    choiceItem
                )
            )
        } else {
            // GONE, unlike INVISIBLE, removes the rows from layout so no empty space is left for
            // them.
            locationButton.visibility = View.GONE
            useMetricButton.visibility = View.GONE
        }
    }
}

package dralalio.launcher.weather

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import org.robolectric.RuntimeEnvironment
import app.purchase.BillingManager
import app.purchase.Channel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.backend.NetworkClient
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionSheetModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.standin.WeatherServer
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The at-a-glance weather, as the app fetches it from the stand-in weather server. */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = WeatherServer()
    /**
     * This is set only by startApp, so each test calls startApp before anything reads component,
     * shown or becomePro.
     */
    private lateinit var component: AppComponent

    /**
     * This one wait is shared by every check below; it returns whether done became true, which the
     * tests assert.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(200), 150, 20, done = done)

    /**
     * This is null while no forecast is held, and null is never in expected()'s set, so a wait on
     * it goes on.
     */
    private val shown get() = component.helper.state.weather?.displayTemperature?.toString()

    /** What the stand-in computes for the place now or in the next hour, rounded as the tile shows it. */
    private fun expected(lat: Float, long: Float, metric: Boolean, hoursAhead: Int = 0): Set<String> {
        val hour = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Both the current and the next hour are accepted, so a test that crosses the hour still
        // matches.
        return (0..1).map {
            // The hour wraps past midnight: at 23 with hoursAhead 3, the next hour is (23 + 3 + 1)
            // % 24 = 3.
            val c = WeatherServer.temperatureAt(lat, long, (hour + hoursAhead + it) % 24)
            "${(if (metric) c else c * 1.8f + 32f).roundToInt()}°"
        }.toSet()
    }

    @Before
    fun start() {
        // server.start() gives the address stored as the backend URL, and commit writes
        // synchronously, so the values are there before startApp builds the component.
        prefs.edit().putString(NetworkClient.KEY_BACKEND_URL, server.start())
            .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true)
            .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()
    }

    @After
    fun stop() = server.stop()

    /** The test's own purchase in the billing stand-in, restored: the user is pro. */
    private fun becomePro() {
        // This clears the stub's shared product and purchase lists, so only this test's purchase
        // is held.
        BillingClient.reset()
        BillingClient.addPurchase(Purchase("order-w", listOf(BillingManager.PRO_SKU), 1L, "token-w",
            Purchase.PurchaseState.PURCHASED, false))
        // The restore reads the stub's stored purchase, and the wait confirms the pro state the
        // later steps need.
        component.billingManager.restorePurchases()
        assertTrue(idleUntil { component.billingManager.proState.isPro })
    }

    private fun startApp() {
        // This runs after start() has written the preferences, so the component is built with them
        // in place.
        component = LauncherApplication.getOrCreateComponent(app)
    }

    @Test
    @Config(shadows = [KapstadtGeocoder::class])
    fun aPlaceFoundByNameShowsTheServersTemperatureUnitsConvertAndAServerErrorKeepsTheCache() {
        startApp()
        val home = launchHome().get()
        becomePro()
        // The weather dialog's location button (pro), then "fixed", then the place's name typed in.
        component.weather.showLocationSourceDialog()
        // The dialog is shown asynchronously, so its button is looked up only after it appears.
        idleUntil { home.dialogRoot.findViewById<View>(R.id.location_button) != null }
        home.dialogRoot.findViewById<View>(R.id.location_button).performClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog is SelectionSheetModel<*> })
        @Suppress("UNCHECKED_CAST")
        (component.dialogManager.currentDialog as SelectionSheetModel<Boolean>).onSelection!!.invoke(listOf(false))
        assertTrue(idleUntil { home.dialogRoot.findViewById<EditText>(R.id.edit_text) != null })
        // No submit is clicked; typing the name is what the wait below relies on, and the shadow
        // geocoder answers any name with -33.9, 18.4.
        home.dialogRoot.findViewById<EditText>(R.id.edit_text).setText("Kapstadt")
        assertTrue(idleUntil { component.weather.getSavedLocation() == FloatPair(-33.9f, 18.4f) })
        assertTrue(idleUntil { shown in expected(-33.9f, 18.4f, true) })

        // Only the preference changes here, and the shown value must follow it into Fahrenheit,
        // for example 20 °C to 68 °F.
        prefs.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false).commit()
        assertTrue(idleUntil { shown in expected(-33.9f, 18.4f, false) })

        // Three hours on the forecast is due again; the server fails and the cached forecast stays.
        server.failing = true
        // The tick is dated 3 hours on (3 × 3 600 000 ms) so that a new fetch is due.
        component.permissionChecks.dispatcher.notifyTick(System.currentTimeMillis() + 3 * 3600000L)
        // Twenty rounds of 200 ms looper time and 20 ms real sleep give the failing request time
        // to finish. The check after it does not wait, because no change is expected.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
        // With hoursAhead 3, the held value must be the cached forecast's entry three hours on,
        // which shows that the server error left the cache in use.
        assertTrue(shown in expected(-33.9f, 18.4f, false, hoursAhead = 3))
    }

    @Test
    @Config(shadows = [KapstadtGeocoder::class])
    fun automaticLocationTakesTheDevicesPlaceAndNameAndFetchesItsWeather() {
        startApp()
        becomePro()
        // The permission, an enabled GPS provider and a fresh last-known fix are what the
        // fused-client stub reads as the current place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.9; longitude = 18.4; time = System.currentTimeMillis()
        })
        // A plain started activity is all requestCurrentLocation is given here.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        component.weather.setDynamicLocation(true)
        component.weather.requestCurrentLocation(activity)
        assertTrue(idleUntil { component.weather.getSavedLocation() != null })
        assertEquals(FloatPair(-33.9f, 18.4f), component.weather.getSavedLocation())
        // The place's name comes from the shadow geocoder's reverse lookup, whose locality is
        // always Kapstadt.
        assertTrue(component.weather.getLocationSummary().endsWith("Kapstadt"))
        assertTrue(idleUntil { shown in expected(-33.9f, 18.4f, true) })
    }

    /** The at-a-glance tile's temperature view on home. */
    private fun HomeActivity.temperatureView(): TextView {
        // The list is laid out so the weather tile is bound and its temperature view can be found
        // by id.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1080, 1920)
        return recyclerView.findViewById(R.id.weather_temperature)
    }

    /** The temperature the tile shows; empty when it shows none. */
    private fun HomeActivity.temperature() = temperatureView().takeIf { it.visibility == View.VISIBLE }?.text?.toString().orEmpty()

    /** A minute passes: the system's time tick. */
    private fun tick() {
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        // Five rounds of 200 ms looper time and 20 ms real sleep let the tick's work run.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
    }

    @Test
    fun unpaidOrWithWeatherOffTheTileShowsNoTemperatureAndTheServerIsNotAsked() {
        // A place is stored before the app starts, so only the missing purchase keeps the weather
        // from being fetched.
        prefs.edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -33.9f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 18.4f).commit()
        startApp()
        val home = launchHome().get()
        repeat(3) { tick() }
        assertEquals("", home.temperature())
        // Zero requests shows that the unpaid ticks never reached the server.
        assertEquals(0, server.requestCount)

        // Pro: the next minute's tick fetches the stored place's forecast.
        becomePro()
        tick()
        assertTrue(idleUntil { home.temperature() in expected(-33.9f, 18.4f, true) })

        // A tap on the temperature opens the weather dialog; "disable" clears the tile, and no more is asked.
        home.temperatureView().performClick()
        assertTrue(idleUntil { home.dialogRoot.findViewById<Button>(R.id.button_negative) != null })
        val disable = home.dialogRoot.findViewById<Button>(R.id.button_negative)
        assertEquals(home.getString(R.string.button_disable), disable.text.toString())
        disable.performClick()
        assertTrue(idleUntil { home.temperature() == "" })
        // The count is read after disabling, so later requests would show as a rise from it.
        val asked = server.requestCount
        // Three hours on, a fetch would be due if the weather were still on.
        component.permissionChecks.dispatcher.notifyTick(System.currentTimeMillis() + 3 * 3600000L)
        tick()
        assertEquals("", home.temperature())
        assertEquals(asked, server.requestCount)
    }

    @Test
    fun withWeatherOnAndNoPlaceTheEnterLocationCardIsAsked() {
        startApp()
        becomePro()

        val provider = component.helper.weather
        // With no stored place, the enter-location channel is on.
        assertTrue(provider.isEnabled(Channel.ENTER_LOCATION))
        // Writing both coordinates directly turns it off, so the provider reads the stored place
        // each time it is asked.
        prefs.edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 1f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 2f).commit()
        assertFalse(provider.isEnabled(Channel.ENTER_LOCATION))
    }
}

/** Robolectric keeps a geocoder's answers in each instance and the app makes its own: here every geocoder finds Kapstadt. */
@Implements(Geocoder::class)
class KapstadtGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = getFromLocation(-33.9, 18.4, maxResults)

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.GERMANY).also { it.latitude = latitude; it.longitude = longitude; it.locality = "Kapstadt" })

    companion object {
        // Being static lets the app's call to Geocoder.isPresent() reach the shadow, so geocoding
        // always counts as present.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

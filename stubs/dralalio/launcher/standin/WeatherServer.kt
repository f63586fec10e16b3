// Stand-in for the launcher's weather backend (not available): a local HTTP server (okhttp's
// MockWebServer, on localhost only) that issues the app a token at POST /api/token and answers
// GET /api/weather?lat&long&lang with a forecast computed from the requested place and time.
package dralalio.launcher.standin

import java.net.InetAddress
import java.util.UUID
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class WeatherServer : Dispatcher() {

    private val server = MockWebServer()
    private val tokens = HashSet<String>()

    /** While true, /api/weather answers 500. */
    @Volatile
    var failing = false

    /** Starts on a free port of localhost; returns the base URL for the BACKEND_URL setting. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("localhost"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    /** How many requests it has been sent. */
    val requestCount: Int get() = server.requestCount

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when (url.encodedPath) {
            "/api/token" -> {
                val token = UUID.randomUUID().toString()
                synchronized(tokens) { tokens.add(token) }
                json("{\"token\":\"$token\"}")
            }
            "/api/weather" -> {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                val lat = url.queryParameter("lat")?.toFloatOrNull()
                val long = url.queryParameter("long")?.toFloatOrNull()
                when {
                    synchronized(tokens) { token !in tokens } -> MockResponse().setResponseCode(401)
                    lat == null || long == null -> MockResponse().setResponseCode(400)
                    failing -> MockResponse().setResponseCode(500)
                    else -> json(forecast(lat, long, System.currentTimeMillis()))
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        /** °C at a place and hour: warm at the equator, cold at the poles, a little warmer by day. */
        fun temperatureAt(lat: Float, long: Float, hour: Int): Float {
            val base = 30f - abs(lat) * 0.6f
            val daily = 4f * cos((hour - 14) / 24.0 * 2 * Math.PI).toFloat()
            return ((base + daily + long / 90f) * 10).roundToInt() / 10f
        }

        fun iconAt(lat: Float, temperature: Float): String = when {
            temperature < 0 -> "snow"
            abs(lat) > 50 -> "cloudy"
            temperature > 22 -> "clear-day"
            else -> "partly-cloudy-day"
        }

        /** The forecast for the coming 12 hours, timestamps in ms, temperatures in °C. */
        fun forecast(lat: Float, long: Float, now: Long): String {
            val hourMs = 3600000L
            val startHour = ((now / hourMs) % 24).toInt()
            fun point(i: Int): String {
                val t = temperatureAt(lat, long, (startHour + i) % 24)
                return "{\"timestamp\":${now + i * hourMs},\"icon\":\"${iconAt(lat, t)}\",\"temperature\":$t,\"precipitation\":0.1}"
            }
            val hourly = (1..12).joinToString(",") { point(it) }
            val temps = (0..23).map { temperatureAt(lat, long, it) }
            val daily = "{\"timestamp\":$now,\"icon\":\"${iconAt(lat, temps.average().toFloat())}\"," +
                "\"minTemperature\":${temps.minOrNull()},\"maxTemperature\":${temps.maxOrNull()}}"
            return "{\"currently\":${point(0)},\"hourly\":{\"points\":[$hourly]},\"daily\":{\"points\":[$daily]}}"
        }
    }
}

/*
 * Drives the community stream screen end to end under Robolectric against a local StreamServer.
 * Each test stores the server URL in the default shared preferences, walks home → Settings →
 * Community → stream, then idles the main looper until the list shows what the server holds. The
 * helpers lay out each RecyclerView at a fixed size, because rows exist only after layout, and
 * then read titles or click rows. One test covers listing, images, voting, rebinding a poll and
 * refresh; the other covers a refused connection. The server is started inside each test and
 * stopped after it.
 */
package dralalio.launcher.stream

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.settings.SettingsActivity
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import dralalio.launcher.R
import dralalio.launcher.backend.NetworkClient
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import dralalio.launcher.standin.StreamServer
import java.time.Duration
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The community stream, opened from Settings → Community, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StreamTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StreamServer()

    /**
     * Idles in short steps until done returns true; the step and count arguments are interpreted
     * by idleMainUntil.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(100), 150, 20, done = done)

    /**
     * The option's text travels inside a JSON object under the key "text".
     */
    private fun option(id: Int, text: String) = VoteOption(id, buildJsonObject { put("text", JsonPrimitive(text)) })

    /** Taps the row of the settings list that shows [text]. */
    private fun SettingsActivity.tap(text: String) {
        val list = findViewById<RecyclerView>(R.id.settings_list)
        // Unspecified measure specs followed by a layout of 1080×4000 make the list create its
        // visible rows; before layout childCount is 0.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // first throws when no laid-out row shows the text, which fails the test early and names
        // the missing row.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
            fun shows(v: View): Boolean = v is TextView && v.text.toString() == text ||
                v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it)) }
            shows(row)
        }
        row.performClick()
        // Gives the click's posted work one second of main-looper time before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Home → settings → Community → the stream entry, as the user reaches the stream. */
    private fun open(url: String): NiagaraStreamActivity {
        // commit writes synchronously, so the URL is stored before the stream activity starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkClient.KEY_STREAM_URL, url).commit()
        val home = launchHome().get()
        home.openSettings()
        // Settings is built from the intent that openSettings made home start.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        settings.tap(settings.getString(R.string.pref_category_community))
        settings.tap(settings.getString(R.string.pref_stream))
        // The stream entry's intent is read from the application's started activities, not from
        // the settings activity's.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NiagaraStreamActivity::class.java.name, started.component?.className)
        // visible() attaches the window so the list can lay out and draw.
        return Robolectric.buildActivity(NiagaraStreamActivity::class.java, started).setup().visible().get()
    }

    private fun NiagaraStreamActivity.titles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.stream_list)
        // Exact specs fix the rows at 1080 px wide; the 4000 px height fits all the posts these
        // tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Only rows that were laid out are read, in their order on screen.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.stream_title).text.toString() }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun listsPostsWithTheirImagesVotesAndRefreshes() {
        val url = server.start()
        // A 4×3 PNG encoded in memory serves as the post's image bytes.
        val image = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.addPost(Post(1, "Hello", "text", 1000, server.addImage("hello.png", image.toByteArray()), "First post"))
        server.addPost(Post(2, "Which?", "poll", 2000, null, "Pick one", options = listOf(option(1, "A"), option(2, "B"))))
        val activity = open(url)
        // Posts are listed newest first: time 2000 ("Which?") comes before time 1000 ("Hello").
        assertTrue(idleUntil { activity.titles() == listOf("Which?", "Hello") })

        // The post's image, fetched from the stand-in, shows in its row.
        val list = activity.findViewById<RecyclerView>(R.id.stream_list)
        // Row 1 is "Hello", the only post with an image; the poll in row 0 has none, so its image
        // view is GONE.
        val picture = list.getChildAt(1).findViewById<ImageView>(R.id.stream_image)
        assertTrue(idleUntil { picture.visibility == View.VISIBLE && picture.drawable != null })
        assertEquals(View.GONE, list.getChildAt(0).findViewById<ImageView>(R.id.stream_image).visibility)

        // Vote for B: the stand-in counts it and the poll gets the counts.
        val items = list.getChildAt(0).findViewById<LinearLayout>(R.id.stream_vote_items)
        assertEquals(2, items.childCount)
        // The second option is B (id 2); the server should count one vote for it and none for A.
        items.getChildAt(1).performClick()
        assertTrue(idleUntil { server.votesFor(2) == mapOf(1 to 0, 2 to 1) })
        // The controller's counts for post 2 must show option 2 at 1 once the server reply is
        // applied.
        assertTrue(idleUntil { list.adapter!!.itemCount == 2 && streamCounts(activity, 2)?.get(2) == 1 })

        // The poll's view shown again for a poll without counts: only its option, shown, and no old bars.
        activity.titles()
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.stream_title).text == "Which?" }
        val results = row.findViewById<VoteResultsView>(R.id.stream_vote_results)
        // Rebinds the same view with a one-option poll and null counts; the checks below show that
        // nothing from the earlier two-option, counted poll survives.
        results.showResults(VoteResults(null, Post(4, "Or?", "poll", 2500, null, "Pick", options = listOf(option(3, "C")))), activity.streamController.model)
        val shownItems = row.findViewById<LinearLayout>(R.id.stream_vote_items)
        assertEquals(1, shownItems.childCount)
        assertEquals(View.VISIBLE, shownItems.visibility)
        shownItems.getChildAt(0).performClick()
        val canvas = Canvas().also { results.draw(it) }
        // No lines drawn means no result bars from the earlier counts.
        assertEquals(0, shadowOf(canvas).linePaintHistoryCount)

        server.addPost(Post(3, "News", "text", 3000, null, "Third post"))
        activity.onRefresh()
        // The new post has time 3000, so after the refresh it comes first.
        assertTrue(idleUntil { activity.titles() == listOf("News", "Which?", "Hello") })
    }

    /**
     * Null when the controller holds no counts for that post.
     */
    private fun streamCounts(activity: NiagaraStreamActivity, postId: Int) =
        activity.streamController.state.counts[postId]

    @Test
    fun aRefusedConnectionShowsTheErrorState() {
        val url = server.start()
        // Starting and then stopping the server gives a URL whose port refuses connections.
        server.stop()
        val activity = open(url)
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.stream_error).visibility == View.VISIBLE })
    }
}

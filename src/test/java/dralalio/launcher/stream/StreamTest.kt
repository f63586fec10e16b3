package dralalio.launcher.stream

import android.app.Application
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.idleMainUntil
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

/** The community stream against the stand-in WebSocket server. */
@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StreamServer()

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(100), 150, 20, done = done)

    private fun option(id: Int, text: String) = VoteOption(id, buildJsonObject { put("text", JsonPrimitive(text)) })

    private fun open(url: String): NiagaraStreamActivity {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkClient.KEY_STREAM_URL, url).commit()
        return Robolectric.buildActivity(NiagaraStreamActivity::class.java).setup().visible().get()
    }

    private fun NiagaraStreamActivity.titles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.stream_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.stream_title).text.toString() }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun listsPostsVotesAndRefreshes() {
        server.addPost(Post(1, "Hello", "text", 1000, null, "First post"))
        server.addPost(Post(2, "Which?", "poll", 2000, null, "Pick one", options = listOf(option(1, "A"), option(2, "B"))))
        val activity = open(server.start())
        assertTrue(idleUntil { activity.titles() == listOf("Which?", "Hello") })

        // Vote for B: the stand-in counts it and the poll gets the counts.
        val list = activity.findViewById<RecyclerView>(R.id.stream_list)
        val items = list.getChildAt(0).findViewById<LinearLayout>(R.id.stream_vote_items)
        assertEquals(2, items.childCount)
        items.getChildAt(1).performClick()
        assertTrue(idleUntil { server.votesFor(2) == mapOf(1 to 0, 2 to 1) })
        assertTrue(idleUntil { list.adapter!!.itemCount == 2 && streamCounts(activity, 2)?.get(2) == 1 })

        server.addPost(Post(3, "News", "text", 3000, null, "Third post"))
        activity.onRefresh()
        assertTrue(idleUntil { activity.titles() == listOf("News", "Which?", "Hello") })
    }

    private fun streamCounts(activity: NiagaraStreamActivity, postId: Int) =
        activity.streamController.state.counts[postId]

    @Test
    fun aRefusedConnectionShowsTheErrorState() {
        val url = server.start()
        server.stop()
        val activity = open(url)
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.stream_error).visibility == View.VISIBLE })
    }
}

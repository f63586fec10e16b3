/*
 * Shows a pull-to-refresh list of posts. onCreate builds a StreamController from the application
 * component's network client and stream DAO, then builds a StreamAdapter over that controller's
 * model. It finishes by starting a refresh with the spinner already showing. showPosts and
 * showError are the two result paths: both stop the spinner, and one fills the list while the
 * other shows the error text. The controller is closed when the activity is destroyed.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.core.LauncherApplication

class NiagaraStreamActivity : AppCompatActivity(),
    SwipeRefreshLayout.OnRefreshListener {

  lateinit var streamController: StreamController
  private lateinit var refreshLayout: SwipeRefreshLayout
  private lateinit var errorView: TextView
  internal lateinit var adapter: StreamAdapter

  /**
   * Sets up the list and its controller, then loads the posts.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.stream_activity)
    val component = LauncherApplication.getOrCreateComponent(this)
    // The controller must exist before the adapter, because the adapter is given the controller's
    // model.
    streamController = StreamController(this, component.networkClient, component.database.streamDao)
    adapter = StreamAdapter(streamController.model, this)
    refreshLayout = findViewById(R.id.stream_refresh)
    errorView = findViewById(R.id.stream_error)
    findViewById<RecyclerView>(R.id.stream_list).also {
      it.layoutManager = LinearLayoutManager(this)
      it.adapter = adapter
    }
    refreshLayout.setOnRefreshListener(this)
    // Setting isRefreshing from code does not fire onRefresh, so the first load is started
    // directly on the next line.
    refreshLayout.isRefreshing = true
    streamController.refresh()
  }

  override fun onDestroy() {
    streamController.close()
    super.onDestroy()
  }

  /**
   * Pulling down asks the backend for the posts since the last sync.
   */
  override fun onRefresh() {
    streamController.refresh()
  }

  fun showPosts(posts: List<Post>) {
    refreshLayout.isRefreshing = false
    // Hides any error left over from an earlier failed refresh once posts arrive.
    errorView.visibility = View.GONE
    adapter.submit(posts)
  }

  /** The backend could not be reached or refused the request. */
  fun showError() {
    refreshLayout.isRefreshing = false
    // The adapter is left untouched, so posts from an earlier successful load stay listed beneath
    // the error.
    errorView.visibility = View.VISIBLE
  }
}

package dralalio.launcher.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class NiagaraStreamActivity : AppCompatActivity(),
    SwipeRefreshLayout.OnRefreshListener {

  private lateinit var streamController: StreamController

  /**
   * check(false) throws IllegalStateException, so streamController is never set.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Always fails: this activity cannot be created.
    check(false)
  }

  /**
   * Any refresh callback would hit an uninitialised lateinit property.
   */
  override fun onRefresh() {
    streamController.refresh()
  }
}

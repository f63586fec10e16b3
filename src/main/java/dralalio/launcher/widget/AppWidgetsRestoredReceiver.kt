package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppWidgetsRestoredReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Only the host-restored action is matched; other actions fall through untouched.
    if (AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED == intent.action) {
      // The restore broadcast is recognised but needs no handling.
    }
  }
}

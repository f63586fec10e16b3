/*
 * An app widget host that tracks each created widget view by id and hands out placeholder views
 * while it is not listening; those placeholders are told when listening starts. Listening is
 * toggled through setListenRequested, which acts only on Nougat MR1 and later and only when the
 * request changes. Binder transaction failures while creating views are absorbed by falling back
 * to a reset view. Some failures in startListening make it return early. Changes to the set of
 * providers are relayed to registered ProviderChangeListeners.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.DeadObjectException
import android.os.TransactionTooLargeException
import android.util.SparseArray
import common.logError
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ApiLevels as SdkLevel

class LauncherAppWidgetHost(private val launcher: AppComponent,) : AppWidgetHost(launcher.context, 4354) {
    companion object

    /**
     * Last state passed to [setListenRequested].
     */
    private var lastListenRequest = false

    /**
     * Indicates whether we are actually listening for updates from AppWidgetService
     */
    private var listening = false

    /**
     * When false, a request to listen is recorded but startListening is not called.
     */
    private var active = true

    /**
     * Widget views by id, filled by onCreateView and the placeholder path and emptied by
     * clearViews and deleteAppWidgetId.
     */
    private val views = SparseArray<LauncherAppWidgetHostView>()

    override fun onCreateView(context: Context, appWidgetId: Int, info: AppWidgetProviderInfo): LauncherAppWidgetHostView {
        val widgetView = LauncherAppWidgetHostView(launcher)
        views.put(appWidgetId, widgetView)
        return widgetView
    }

    // While the host isn't listening, a placeholder view stands in for the widget.
    fun createWidgetView(context: Context, appWidgetId: Int, info: AppWidgetProviderInfo): LauncherAppWidgetHostView? {
        if (!listening) {
            val widgetView = PlaceholderWidgetView(launcher)
            widgetView.setAppWidget(appWidgetId, info)
            views.put(appWidgetId, widgetView)
            return widgetView
        }
        try {
            return super.createView(context, appWidgetId, info) as LauncherAppWidgetHostView
        } catch (e: Exception) {
            if (LauncherUtil.isTransactionFailure(e)) {
                // Takes the view already mapped for this id, or makes a new one, then binds and
                // resets it so a usable view is still returned.
                val widgetView = (views.get(appWidgetId) ?: onCreateView(context, appWidgetId, info))
                widgetView.setAppWidget(appWidgetId, info)
                widgetView.reset()
                return widgetView
            }
            e.logError()
        }
        return null
    }

    override fun clearViews() {
        super.clearViews()
        views.clear()
    }

    override fun deleteAppWidgetId(appWidgetId: Int) {
        super.deleteAppWidgetId(appWidgetId)
        views.remove(appWidgetId)
    }

    fun interface ProviderChangeListener {
        fun onChanged()
    }

    private val listeners = ArrayList<ProviderChangeListener>()

    fun addListener(listener: ProviderChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ProviderChangeListener) {
        listeners.remove(listener)
    }

    override fun onProviderChanged(appWidgetId: Int, info: AppWidgetProviderInfo) {
        super.onProviderChanged(appWidgetId, info)
    }

    override fun onProvidersChanged() {
        if (listeners.isNotEmpty()) {
            // Iterates over a copy so a listener can add or remove listeners from inside
            // onChanged.
            for (listener in listeners.toList()) {
                listener.onChanged()
            }
        }
    }

    override fun startListening() {
        // Set before the call, so the flag stays true even when a swallowed failure returns early.
        listening = true
        try {
            super.startListening()
        } catch (e: Exception) {
            if (e.cause is TransactionTooLargeException || e.cause is DeadObjectException) {
                // We're willingly ignoring the exception here.
                return
            }
            if (e is NullPointerException) {
                return
            }
            throw RuntimeException(e)
        }
        // Placeholders handed out while the host was not listening are notified now that listening
        // has begun.
        for (i in (views.size() - 1) downTo 0) {
            val v = views.valueAt(i)
            if (v is PlaceholderWidgetView) {
                v.onListeningStarted()
            }
        }
    }

    override fun stopListening() {
        listening = false
        try {
            super.stopListening()
        } catch (ex: NullPointerException) {
            return
        }
    }

    fun setListenRequested(requested: Boolean) {
        // Repeated requests with the same value are ignored.
        if (SdkLevel.isAtLeastNougatMr1 && ((lastListenRequest != requested))) {
            lastListenRequest = requested
            if (lastListenRequest) {
                if (active) {
                    startListening()
                }
            } else {
                stopListening()
            }
        }
    }
}

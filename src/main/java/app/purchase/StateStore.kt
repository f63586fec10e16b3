package app.purchase

import android.appwidget.AppWidgetProviderInfo

/**
 * Keeps the tips that are due, one per channel, and hands them to the screen that shows them as
 * cards. A channel is re-checked with its listener each time it is announced.
 */
class StateStore {
    class Request(val channel: Channel, val provider: EventTickListener) {
        override fun equals(other: Any?) = other is Request && other.channel == channel
        override fun hashCode() = channel.hashCode()
    }

    interface Listener {
        fun showDialog(request: Request)
        fun onDismissDialog(request: Request)
    }

    private val requests = LinkedHashMap<Channel, Request>()
    private var provider: Listener? = null

    fun setProvider(listener: Listener?) {
        provider = listener
    }

    fun pending(): List<Request> = requests.values.toList()

    /** A widget's default size in px, as (width, height). */
    fun getWidgetSize(info: AppWidgetProviderInfo): Pair<Int, Int> = info.minWidth to info.minHeight

    fun notifyChannel(channel: Channel, listener: EventTickListener) {
        val request = Request(channel, listener)
        if (listener.isEnabled(channel)) {
            requests[channel] = request
            provider?.showDialog(request)
        } else if (requests.remove(channel) != null) {
            provider?.onDismissDialog(request)
        }
    }
}

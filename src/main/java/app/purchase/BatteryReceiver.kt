/*
 * Listens for battery-changed broadcasts and turns each new level into a rounded percentage string
 * kept in status, calling the callback when it changes. Registration with the context follows the
 * dispatcher: onRefresh unregisters, onTick registers again, and the registered flag lets both run
 * repeatedly without double calls to the context. The constructor starts listening at once, and
 * dispose detaches from both the dispatcher and the context.
 */
package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Receives battery level changes and reports the percentage.
 */
class BatteryReceiver(private val callback: EventUpdateCallback, private val monitor: HomeActionDispatcher, private val context: Context) : BroadcastReceiver(), HomeActionDispatcher.Listener {

    private val filter: IntentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

    /**
     * Retrieves the current status. This is `null` until the first
     * update arrives.
     */
    var status: BatteryStatus? = null
      private set
    /**
     * Starts at -1 so the first broadcast with any non-negative level passes the duplicate check.
     */
    private var lastLevel = -1
    private var registered = false

    init {
        monitor.addListener(this)
        register()
    }

    /**
     * Registers for battery updates.
     */
    private fun register() {
        if (!registered) {
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    /**
     * Unregisters from battery updates.
     */
    private fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    private fun handleBatteryIntent(intent: Intent, posted: Boolean) {
        val level = intent.getIntExtra("level", 0 /* defaultValue */)
        // A repeated level returns early, so status keeps its old text even if only the scale
        // changed.
        if (level == lastLevel) {
            return
        }

        lastLevel = level
        val scale = intent.getIntExtra("scale", 100 /* defaultValue */)
        // Float math before rounding: level 37 on scale 50 gives 3700/50 = 74.0, so status becomes
        // 74%.
        val percent = Math.round(level * 100f / scale)
        status = BatteryStatus("${percent}%")
        if (posted) {
            callback.onChanged()
        }
    }

    /**
     * Will unregister.
     */
    override fun onRefresh() {
        unregister()
    }

    /**
     * Will register.
     */
    override fun onTick(time: Long) {
        register()
    }

    fun dispose() {
        monitor.removeListener(this)
        unregister()
    }

    override fun onReceive(context: Context, intent: Intent) {
        handleBatteryIntent(intent, true /* posted */)
    }

    /**
     * Represents the battery status.
     */
    class BatteryStatus(val percentage: String) {

        /**
         * Two statuses are equal when their percentage texts match.
         */
        override fun equals(other: Any?): Boolean {
            return this === other || (other is BatteryStatus
                    && percentage == other.percentage)
        }

        override fun hashCode(): Int {
            return percentage.hashCode()
        }

        override fun toString(): String {
            return "BatteryStatus(percentage=$percentage)"
        }
    }
}

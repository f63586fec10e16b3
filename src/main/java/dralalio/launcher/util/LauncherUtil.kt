/*
 * Collects launcher helpers for checking which thread is running, starting activities and pending
 * intents with launch animations, restarting the app, and probing device state. That device state
 * covers storage, vendor, vibration settings, the default launcher and enabled services. It also
 * holds retry loops with exponential backoff and renders a widget preview into a bitmap. The
 * object keeps no state of its own, and each helper works on the Context, PackageManager or values
 * it is given, so calls need no set order. Activity-start failures fall back to ErrorReporter or
 * to starting the home screen.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.graphics.applyCanvas
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import androidx.core.graphics.createBitmap

import common.ErrorReporter
import common.getLongVersionCode
import common.logError
import dralalio.launcher.util.ActivityAnimations as ActivityOptionsUtil
import dralalio.launcher.util.ApiLevels.isAtLeastAndroid10 as IsAtLeastAndroid10
import dralalio.launcher.util.ApiLevels.isAtLeastAndroid11 as IsAtLeastAndroid11
import dralalio.launcher.util.ApiLevels.isAtLeastOreo as IsAtLeastOreo
import common.screenBounds
import common.withNewTaskFlags

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity

import java.util.Collections

import kotlinx.coroutines.delay

object LauncherUtil {
    /**
     * Fails with IllegalStateException off the main thread, but only once LauncherApplication
     * reports it is initialized; before that any thread passes.
     */
    fun assertMainThread() {
        check(!LauncherApplication.isInitialized || isCurrentLooper(Looper.getMainLooper()))
    }

    /**
     * The reverse of assertMainThread: once the application is initialized, calling from the main
     * looper fails the check.
     */
    fun assertNotMainThread() {
        check(!LauncherApplication.isInitialized || !isCurrentLooper(Looper.getMainLooper()))
    }

    private fun isCurrentLooper(looper: Looper) = Looper.myLooper() == looper

    /**
     * Builds the options bundle from the view, so the launch animates out of that view when one is
     * given.
     */
    fun startActivityFromView(
        context: Context,
        intent: Intent,
        view: View?,
    ) = startChooserActivity(
        context,
        intent,
        bundle = ActivityOptionsUtil.makeBundle(view),
    )

    /**
     * Always wraps the intent in a chooser with no title. If no activity can take it,
     * ErrorReporter starts the home activity instead of letting the exception escape.
     */
    fun startChooserActivity(
        context: Context,
        intent: Intent,
        bundle: Bundle? = ActivityOptionsUtil.makeDefaultBundle(context),
        showAnimation: Boolean = true,
    ) {
        try {
            val activityIntent = Intent.createChooser(intent, null)
            activityIntent.withNewTaskFlags(showAnimation)
            context.startActivity(activityIntent, bundle)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.startHomeActivity(context)
        }
    }

    /**
     * Schedules HomeActivity to launch about 100 ms from now and then ends the process. The alarm
     * must be set before exit because nothing runs after System.exit. Without an AlarmManager, the
     * app just starts the home activity and the process keeps running.
     */
    fun restartApp(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarm != null) {
            // The PendingIntent is immutable, so nothing the alarm fires with can change the
            // HomeActivity intent.
            alarm.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 100,
                PendingIntent.getActivity(
                    context,
                    15476,
                    Intent(context, HomeActivity::class.java).withNewTaskFlags(),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            System.exit(0)
        } else {
            ErrorReporter.startHomeActivity(context)
        }
    }

    /**
     * Returns false for a null or cancelled PendingIntent and true once it is sent. On Android 11
     * and later it uses the send overload that takes the fill-in intent and an options bundle made
     * from the view. Earlier versions send the intent as it is, so fillInIntent, view and context
     * are not used there.
     */
    fun sendPendingIntent(
        context: Context,
        intent: PendingIntent?,
        fillInIntent: Intent?,
        view: View?,
    ): Boolean {
        intent ?: return false
        if (IsAtLeastAndroid11) {
            return try {
                intent.send(
                    context,
                    0,
                    fillInIntent,
                    null,
                    null,
                    null,
                    ActivityOptionsUtil.makeBundle(view),
                )
                true
            } catch (e: PendingIntent.CanceledException) {
                false
            }
        } else {
            return try {
                intent.send()
                true
            } catch (e: PendingIntent.CanceledException) {
                false
            }
        }
    }

    /**
     * Gives the same results as sendPendingIntent, with the view required and the fill-in intent
     * optional. One try block covers both the Android 11+ path and the older path.
     */
    fun sendPendingIntentSilently(
        context: Context,
        view: View,
        intent: PendingIntent?,
        fillInIntent: Intent? = null,
    ): Boolean {
        intent ?: return false
        return try {
            if (IsAtLeastAndroid11) {
                intent.send(
                    context,
                    0,
                    fillInIntent,
                    null,
                    null,
                    null,
                    ActivityOptionsUtil.makeBundle(view),
                )
            } else {
                intent.send()
            }
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    // Enables FakeActivity only while the home intent is being started, then resets it to its default state.
    private fun startHomeFallback(context: Context) {
        try {
            val pkgManager = context.packageManager
            val component = ComponentName(context, FakeActivity::class.java)
            pkgManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )

            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FakeActivity is enabled just before this start, so it can be among the home
            // activities the system considers for the intent.
            context.startActivity(intent)

            // Setting the state back to default, not disabled, leaves the manifest's own enabled
            // value in force after the start.
            pkgManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP,
            )
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.startHomeActivity(context)
        } catch (e: Exception) {
            ErrorReporter.startHomeActivity(context)
            ErrorReporter.report(e)
        }
    }

    fun startHomeActivity(context: Context) = showHomeScreen(context)

    /**
     * setPackage limits the home intent to this app's own home activity. The custom animation uses
     * no enter animation and fades the old screen out.
     */
    fun showHomeScreen(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.packageName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle(),
        )
    }

    /**
     * Returns true only when a removable volume is mounted. If the primary storage is removable
     * its state decides. Otherwise the app's external file dirs are searched for a removable one.
     * Any exception is logged and gives false.
     */
    fun isExternalStorageMounted(context: Context): Boolean {
        try {
            if (Environment.isExternalStorageRemovable()) {
                return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            }

            val externalDirs = context.getExternalFilesDirs(null)
            if (externalDirs == null) return false
            // Entries in this array can be null for volumes that are not available, so they are
            // skipped before the removable check.
            val removableDir = externalDirs.firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
            if (removableDir != null) {
                return Environment.getExternalStorageState(removableDir) == Environment.MEDIA_MOUNTED
            }
            return false
        } catch (e: Exception) {
            e.logError()
            return false
        }
    }

    private fun isHuawei() = Build.MANUFACTURER.startsWith("huawei", ignoreCase = true)

    /**
     * Non-Huawei devices always give false. On Huawei, a failed property lookup (null) counts as
     * EMUI, and so does any non-empty value; an empty string gives false.
     */
    fun isEmui(): Boolean {
        if (!isHuawei()) return false

        val property = getSystemProperty("ro.build.version.emui")
        return property == null || property.isNotEmpty()
    }

    /**
     * Reads the property through reflection on android.os.SystemProperties. A missing or empty
     * value comes back as "", and null is returned only when the reflective call throws, after the
     * exception is reported.
     */
    private fun getSystemProperty(key: String): String? {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getDeclaredMethod("get", String::class.java)
            return (method.invoke(null, key) as String?).takeIf { !it.isNullOrEmpty() } ?: ""
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        return null
    }

    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text is used as both the clip label and its content; the toast confirms the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(context, R.string.dialog_debug_copied_text_confirmation, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns 0 when the package is not installed.
     */
    fun getPackageVersionCode(pkgManager: PackageManager, packageName: String) = try {
        getLongVersionCode(pkgManager.getPackageInfo(packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        0L
    }

    fun getApplicationInfoOrNull(pkgManager: PackageManager, packageName: String) = try {
        pkgManager.getPackageInfo(packageName, 0).applicationInfo
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Looks only at the cause, not at the exception itself, for an oversized binder transaction or
     * a dead remote process.
     */
    fun isTransactionFailure(e: Exception): Boolean {
        return e.cause is TransactionTooLargeException || e.cause is DeadObjectException
    }

    /**
     * Opens the system's home-app settings. The icon supplies both the source bounds and the
     * launch animation, with the default bundle when there is no icon.
     */
    fun openSettingsHome(context: Context, icon: View?) {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        intent.withNewTaskFlags()
        intent.setSourceBounds(icon?.screenBounds)
        val bundle = ActivityOptionsUtil.makeBundle(icon) ?: ActivityOptionsUtil.makeDefaultBundle(context)

        var started = false
        try {
            context.startActivity(intent, bundle)
            started = true
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        } catch (e: Exception) {
            ErrorReporter.showError(context, e)
        }

        // The fallback runs only after an error has already been shown, whether the activity was
        // missing or the start threw anything else.
        if (!started) startHomeFallback(context)
    }

    /**
     * Returns true only when a vibration was actually requested. Android 10+ plays the predefined
     * click effect. Oreo plays a one-shot waveform whose timings alternate off and on: 0 off, 10
     * on, 20 off, 30 on (ms), with -1 meaning no repeat. Older versions vibrate once for 30 ms.
     */
    fun vibrate(context: Context): Boolean {
        if (!isVibrationEnabled(context)) return false

        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) return false

        if (IsAtLeastAndroid10) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else if (IsAtLeastOreo) {
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 10L, 20L, 30L), -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(30L)
        }
        return true
    }

    /**
     * The "vibrate_on" setting wins when it exists, then haptic feedback. If neither setting
     * exists, vibration counts as enabled.
     */
    private fun isVibrationEnabled(context: Context): Boolean {
        val resolver = context.contentResolver
        return (
            resolver.getSettingBoolean("vibrate_on")
                ?: resolver.getSettingBoolean(Settings.System.HAPTIC_FEEDBACK_ENABLED)
                ?: true
            )
    }

    /**
     * Only a stored 1 reads as true; any other stored value is false, and a missing setting gives
     * null so the caller can fall through.
     */
    private fun ContentResolver.getSettingBoolean(name: String): Boolean? = try {
        Settings.System.getInt(this, name) == 1
    } catch (e: Settings.SettingNotFoundException) {
        null
    }

    /**
     * Resolves the HOME intent with no flags and compares the package of the resolved activity
     * with this app's package. A null resolution gives false, while an exception is logged and
     * treated as true.
     */
    fun isDefaultLauncher(context: Context): Boolean {
        val pkgManager = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val homeActivity = pkgManager.resolveActivity(launcherIntent, 0)

        return try {
            homeActivity?.activityInfo != null &&
                context.packageName == homeActivity.activityInfo.packageName
        } catch (e: Exception) {
            e.logError()
            true
        }
    }

    /**
     * Matches by substring against the stored setting string, accepting either the full or the
     * short flattened component name. A missing setting gives false.
     */
    fun isServiceEnabledInSecureSettings(
        context: Context,
        serviceClass: Class<*>,
        settingsKey: String,
    ): Boolean {
        val services = Settings.Secure.getString(context.contentResolver, settingsKey)
        if (services != null) {
            val component = ComponentName(context, serviceClass)
            return services.contains(component.flattenToString()) ||
                services.contains(component.flattenToShortString())
        }
        return false
    }

    /**
     * True when the extra is absent as well as when it is an instance of clazz; only a present
     * extra of another type gives false.
     */
    fun Intent.isExtraInstanceOf(name: String, clazz: Class<*>) =
        getParcelableExtra<Parcelable>(name)?.let { clazz.isInstance(it) } ?: true

    /**
     * Accepts only a MAIN intent with an explicit component, exactly one category (LAUNCHER),
     * empty data and no extras. A null intent gives false.
     */
    fun isPlainLauncherIntent(intent: Intent?): Boolean {
        if (intent != null) {
            if (Intent.ACTION_MAIN == intent.action &&
                intent.component != null &&
                intent.categories != null &&
                intent.categories!!.size == 1 &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                TextUtils.isEmpty(intent.dataString)
            ) {
                return intent.extras?.keySet().isNullOrEmpty()
            }
        }
        return false
    }

    fun getPinItemRequest(intent: Intent) =
        intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest

    /**
     * The list must already be sorted by the comparator, because binarySearch is used. Each entry
     * removes at most one equal element, and entries not found are skipped. Removing by index
     * keeps the rest of the list sorted.
     */
    fun <T> removeAllSorted(list: MutableList<T>, entries: List<T>, comparator: Comparator<in T>) {
        entries.forEach { entry ->
            val index = Collections.binarySearch(list, entry, comparator)
            if (index >= 0) list.removeAt(index)
        }
    }

    /**
     * Turns a negative binarySearch result back into its insertion point. For example, -3 gives 2,
     * while 4 stays 4.
     */
    fun complementIfNegative(value: Int) = if (value >= 0) value else -value - 1

    /**
     * Returns the RemoteViews stored under "appWidgetPreview" in the request extras, or null when
     * there is none or it has another type.
     */
    fun getAppWidgetPreview(pinRequest: LauncherApps.PinItemRequest) =
        pinRequest.extras?.get("appWidgetPreview") as? RemoteViews

    /**
     * -1 is rejected with EntityException; every other value is returned unchanged.
     */
    fun requireValidSerial(serial: Long): Long {
        if (serial != -1L) return serial
        throw EntityException("serial number invalid")
    }

    /**
     * Calls the hidden expandNotificationsPanel through reflection on the "statusbar" service; any
     * failure is only printed.
     */
    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotifications(context: Context) {
        try {
            Class.forName("android.app.StatusBarManager")
                .getMethod("expandNotificationsPanel")
                .invoke(context.getSystemService("statusbar"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs block until it finishes without BRException, doubling the wait after each failure up to
     * maxDelayMillis. With the defaults the waits are 500, 1000, 2000 ms and so on, up to 64000
     * ms. The last attempt, index maxAttempts - 1, runs outside the loop, and its BRException is
     * swallowed. Other exceptions propagate at once, and block's result is discarded.
     */
    suspend inline fun <T> retryBillingOperation(
        maxAttempts: Int = Int.MAX_VALUE,
        initialDelayMillis: Long = 500L,
        maxDelayMillis: Long = 64000L,
        block: suspend (attempt: Int) -> T,
    ) {
        var currentDelayMillis = initialDelayMillis

        repeat(maxAttempts - 1) { attempt ->
            try {
                block(attempt)
                // Because the function is inline, this return leaves retryBillingOperation itself,
                // not just the repeat lambda.
                return
            } catch (e: BRException) {
                delay(currentDelayMillis)
                currentDelayMillis = (currentDelayMillis * 2.0).toLong()
                currentDelayMillis = currentDelayMillis.coerceAtMost(maxDelayMillis)
            }
        }
        try {
            block(maxAttempts - 1)
        } catch (e: BRException) {
            // A failure of the last attempt is ignored.
        }
    }

    /**
     * Returns the first successful result of block. An exception rejected by shouldRetry ends the
     * loop with null, and an accepted one waits the current delay and then doubles it up to the
     * cap. For example, initial 100 and max 300 give waits of 100, 200, 300, 300 ms. If the final
     * attempt throws, shouldRetry still sees the exception, but the result is null either way.
     */
    suspend inline fun <T : Any> retryExponentialBackoff(
        maxAttempts: Int,
        initialDelayMillis: Long,
        maxDelayMillis: Long,
        shouldRetry: (Exception) -> Boolean,
        block: suspend (attempt: Int) -> T,
    ): T? {
        var currentDelayMillis = initialDelayMillis

        repeat(maxAttempts - 1) { attempt ->
            try {
                return block(attempt)
            } catch (e: Exception) {
                if (!shouldRetry(e)) {
                    return null
                }
                delay(currentDelayMillis)
                currentDelayMillis = (currentDelayMillis * 2.0).toLong()
                currentDelayMillis = currentDelayMillis.coerceAtMost(maxDelayMillis)
            }
        }

        return try {
            block(maxAttempts - 1)
        } catch (e: Exception) {
            shouldRetry(e)
            null
        }
    }

    /**
     * Inflates the RemoteViews into a FrameLayout, measures it exactly at the stored widget size
     * and lays it out; inflation failure gives null. The bitmap keeps the widget's aspect ratio.
     * For example, a 400x300 widget with previewWidth 200 scales by 0.5 into 200x150. A
     * previewWidth of 0, below 0, or at least the widget width keeps the native size.
     */
    fun renderWidgetPreview(
        component: LauncherComponent,
        context: Activity,
        remoteViews: RemoteViews,
        info: AppWidgetProviderInfo,
        previewWidth: Int,
    ): Bitmap? {
        val widgetSize = component.stateStore.getWidgetSize(info)
        val (width, height) = widgetSize
        val widget = try {
            remoteViews.apply(context, FrameLayout(context)).apply {
                measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                )
                layout(0, 0, measuredWidth, measuredHeight)
            }
        } catch (e: Exception) {
            return null
        }
        val widgetWidth = widget.measuredWidth
        val widgetHeight = widget.measuredHeight

        var bitmapWidth = previewWidth
        val bitmapHeight: Int
        val scale: Float
        if (bitmapWidth in 1 until widgetWidth) {
            scale = bitmapWidth.toFloat() / widgetWidth
            bitmapHeight = (scale * widgetHeight).toInt()
        } else {
            scale = 1f
            bitmapWidth = widgetWidth
            bitmapHeight = widgetHeight
        }

        return createBitmap(bitmapWidth, bitmapHeight).applyCanvas {
            scale(scale, scale)
            widget.draw(this)
            // Detaches the canvas from the bitmap once drawing is done, so the returned bitmap is
            // no longer tied to it.
            setBitmap(null)
        }
    }

    /**
     * The lazy value has no synchronization, so it is meant for access from a single thread;
     * concurrent first reads may run the initializer more than once.
     */
    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
}

/*
 * Shows a confirmation screen for another app's request to pin a shortcut or an app widget to the
 * home screen. onCreate reads the pin request from the intent, chooses a layout by request type,
 * and loads the icon or preview and the label on the IO dispatcher. Confirming a shortcut accepts
 * it at once. Confirming a widget opens the widget picker, and its onAppWidgetIdSelected callback
 * accepts the request with the chosen widget id. After acceptance the home activity is started,
 * and onPause closes this screen once the accepted flag is set.
 */
package dralalio.launcher.shortcut

import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET
import android.content.pm.LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.purchase.BitmapIconDrawable
import app.purchase.fadeIn
import app.purchase.logErrorWithContext
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogPlacement
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : ImmersiveLauncherActivity(), View.OnClickListener, WidgetPicker.Listener {
    private lateinit var pinRequest: LauncherApps.PinItemRequest

    /**
     * Created fresh on each widget confirmation and passed to the picker; it then gets
     * EXTRA_APPWIDGET_ID before it goes to accept. It stays null on the shortcut path.
     */
    private var widgetExtras: Bundle? = null
    /**
     * Set only on the widget path, by onAppWidgetIdSelected, and read in onPause.
     */
    private var accepted = false

    /**
     * An invalid request is logged and the activity is finished, so a false result means the
     * caller must not accept it.
     */
    fun checkPinRequestValid(): Boolean = if (pinRequest.isValid) true else {
        RuntimeException("Pin request invalid").logErrorWithContext(this)
        finish()
        false
    }

    /**
     * Called by the widget picker after an id is chosen. It is the only place a widget request is
     * accepted, and it marks the screen as accepted before leaving for home.
     */
    override fun onAppWidgetIdSelected(appWidgetId: Int) {
        accepted = true
        widgetExtras?.putInt(EXTRA_APPWIDGET_ID, appWidgetId)
        pinRequest.accept(widgetExtras)
        LauncherUtil.startHomeActivity(this)
    }

    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            R.id.button_negative -> finish()
            R.id.button_positive -> when (pinRequest.requestType) {
                REQUEST_TYPE_SHORTCUT -> if (checkPinRequestValid()) {
                    pinRequest.accept()
                    LauncherUtil.startHomeActivity(this)
                }
                // Nothing is accepted here; acceptance waits for the picker to call back with a
                // widget id.
                REQUEST_TYPE_APPWIDGET -> {
                    widgetExtras = Bundle()
                    appComponent.widgetManager.widgetPicker.pick(
                        pinRequest.getAppWidgetProviderInfo(this),
                        this, isExceededWidgetLimit = false, listener = this, extras = widgetExtras)
                }
                else -> throw SwitchCaseException(pinRequest.requestType)
            }
            else -> throw SwitchCaseException(view.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a pin request there is nothing to show, so the activity returns before any theme
        // or layout is applied.
        pinRequest = LauncherUtil.getPinItemRequest(intent) ?: run {
            RuntimeException("Pin item request null").logErrorWithContext(this)
            finish()
            return
        }

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(appComponent.themingManager.detailsThemeRes)
        setContentView(when (pinRequest.requestType) {
            REQUEST_TYPE_SHORTCUT -> R.layout.add_item_activity_shortcut
            REQUEST_TYPE_APPWIDGET -> R.layout.add_item_activity_widget
            else -> {
                SwitchCaseException(pinRequest.requestType).logErrorWithContext(this)
                finish()
                return
            }
        })
        val iconView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerView = findViewById<TextView>(R.id.header_text_view)
        val contentView = findViewById<TextView>(R.id.content_text_view)
        val confirmButton = findViewById<TextView>(R.id.button_positive)
        val cancelButton = findViewById<TextView>(R.id.button_negative)
        confirmButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        headerView.text = getString(R.string.app_options_add_to_home_screen)
        // Tapping the scrim dismisses the screen like the cancel button. Its fade-in starts after
        // 300 ms.
        findViewById<View>(R.id.scrim).apply {
            setOnClickListener { finish() }
            fadeIn().setStartDelay(300L).start()
        }

        when (pinRequest.requestType) {
            REQUEST_TYPE_SHORTCUT -> {
                val adapter = ShortcutInfoAdapter(appComponent, appComponent.launcherApps, pinRequest.shortcutInfo!!)
                contentView.text = adapter.label
                // The icon is loaded on the IO dispatcher. The drawable is set only after control
                // switches back from that block.
                launch {
                    val icon = withContext(Dispatchers.IO) {
                        adapter.getIcon(0)
                    }
                    iconView.setImageDrawable(icon)
                }
            }
            REQUEST_TYPE_APPWIDGET -> {
                val info = pinRequest.getAppWidgetProviderInfo(this)
                launch {
                    val (preview, label) = withContext(Dispatchers.IO) {
                        // Rendered widget views first, then the provider's preview image, then its icon
                        val widgetView = LauncherUtil.getAppWidgetPreview(pinRequest)
                        // A render that returns null falls back to the preview image, and a null
                        // preview image falls back to the icon.
                        val preview = (if (widgetView != null) {
                            LauncherUtil.renderWidgetPreview(appComponent, this@AddItemActivity, widgetView, info, 0).let {
                                if (it != null) BitmapIconDrawable(it) else null
                            } ?: info.loadPreviewImage(this@AddItemActivity, 0)
                        } else info.loadPreviewImage(this@AddItemActivity, 0))
                            ?: info.loadIcon(this@AddItemActivity, 0)
                        // The label is loaded in the same IO block as the preview, so both are
                        // applied to the views together.
                        val label = info.loadLabel(packageManager)
                        preview to label
                    }
                    iconView.setImageDrawable(preview)
                    contentView.text = label
                }
            }
            else -> throw SwitchCaseException(pinRequest.requestType)
        }
    }

    override fun onPause() {
        super.onPause()

        // After a widget is accepted, the move to the home screen pauses this activity, and it is
        // finished instead of staying on the back stack.
        if (accepted) finish()
    }

    override val placement: DialogPlacement get() = DialogPlacement.NONE

    /**
     * Lets the layout extend under the navigation bar.
     */
    override fun getExtraSystemUiFlags(): Int = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    override val dialogRoot: ViewGroup get() = throw NotImplementedError()
}

/*
 * Confirms applying an icon pack whose package name arrives in the "packageName" intent extra.
 * onCreate ends the activity through exitActivity when the extra is missing or the package's
 * application info can't be found; otherwise it themes and inflates a confirmation layout. The
 * pack's label and icon load on Dispatchers.IO and then fill the views. Only after that does the
 * positive button apply the pack through the icon manager and return to the home screen. Tapping
 * the scrim or the negative button just finishes.
 */
package dralalio.launcher.icon

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.purchase.CrashReporter
import app.purchase.fadeIn
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogPlacement
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplyIconPackActivity : ImmersiveLauncherActivity() {

    // This activity does not supply a root container, so reading it throws.
    override val dialogRoot: ViewGroup
        get() = throw NotImplementedError()

    override val placement: DialogPlacement
        get() = DialogPlacement.NONE

    override fun getExtraSystemUiFlags(): Int {
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    private fun exitActivity() {
        // When the extra itself is missing, the reported message reads "No icon pack: null".
        CrashReporter.report(IllegalArgumentException("No icon pack: " + intent.getStringExtra("packageName")))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val packageName = intent.getStringExtra("packageName")
        if (packageName == null) {
            exitActivity()
            return
        }

        val iconPackInfo = LauncherUtil.getApplicationInfoOrNull(packageManager, packageName)
        if (iconPackInfo == null) {
            exitActivity()
            return
        }

        // The theme is set before setContentView so the inflated views use it.
        setTheme(appComponent.themingManager.detailsThemeRes)
        setContentView(R.layout.add_item_activity_shortcut)

        val scrim = findViewById<View>(R.id.scrim)
        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val positiveButton = findViewById<TextView>(R.id.button_positive)
        val negativeButton = findViewById<TextView>(R.id.button_negative)

        negativeButton.setOnClickListener {
            finish()
        }

        headerTextView.text = getString(R.string.icon_pack_apply)

        scrim.setOnClickListener {
            finish()
        }
        scrim.fadeIn().setStartDelay(300).start()

        launch {
            val (label, icon) = withContext(Dispatchers.IO) {
                iconPackInfo.loadLabel(packageManager) to
                        iconPackInfo.loadIcon(packageManager)
            }

            iconImageView.setImageDrawable(icon)
            contentTextView.text = label

            // The listener is attached only after loading, so taps on the positive button before
            // then do nothing.
            positiveButton.setOnClickListener {
                // label is a CharSequence and is stored as a String.
                appComponent.iconManager.setIconPack(appComponent, IconPackInfo(packageName, label.toString()))
                LauncherUtil.startHomeActivity(this@ApplyIconPackActivity)
                finish()
            }
        }
    }
}

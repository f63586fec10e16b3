package dralalio.launcher.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.DialogBase
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPlacement
import dralalio.launcher.dialog.DialogPresenter
import kotlin.coroutines.CoroutineContext

/**
 * Base of the launcher's activities: reaches the app's component, is the dialog slot of its
 * [placement] (registered with the dialog manager), takes part in the activity callbacks of
 * PermissionChecks, and routes back through [handleBackPressed].
 */
abstract class BaseLauncherActivity : AppCompatActivity(), DialogHost {

    val appComponent: AppComponent by lazy { LauncherApplication.getOrCreateComponent(applicationContext) }

    override val launcherCore: AppComponent
        get() = appComponent

    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    override val dialogUi: BaseLauncherActivity
        get() = this

    override val inputMethodManager: InputMethodManager
        get() = getSystemService(InputMethodManager::class.java)

    override val placement: DialogPlacement
        get() = DialogPlacement.NONE

    private var currentPresenter: DialogPresenter<out DialogBase>? = null

    override val dialogController: DialogPresenter<out DialogBase>?
        get() = currentPresenter

    override fun setCurrentDialog(presenter: DialogPresenter<out DialogBase>?) {
        currentPresenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent.dialogManager.observeHost(this)
        appComponent.permissionChecks.observe(this)
    }

    /**
     * Back closes the current dialog first. Returns true when back was handled; false lets the
     * activity finish as usual.
     */
    open fun handleBackPressed(): Boolean {
        val dialogs = appComponent.dialogManager
        if (!dialogs.hasDialog()) return false
        dialogs.onBackPressed()
        dialogs.dismissAll()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!handleBackPressed()) super.onBackPressed()
    }

    /** Closes the in-launcher settings sheet, if it is shown. */
    open fun closeSettingsPanel() {
        appComponent.dialogManager.dismissCurrent(false)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appComponent.permissionChecks.dispatchActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { i, permission ->
            appComponent.permissionChecks.dispatchRequestResult(this, requestCode, permission,
                grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED)
        }
    }
}

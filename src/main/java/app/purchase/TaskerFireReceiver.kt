package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.launch

/**
 * An automation app fires a contextual-profile setting (Locale plug-in API): the profile named in
 * the bundle is enabled or disabled.
 */
class TaskerFireReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.twofortyfouram.locale.intent.action.FIRE_SETTING" || !IntentChecker.isValid(intent)) return
        val request = TaskerProfileManager.TaskerEditRequest.parse(intent) ?: return
        val core = LauncherApplication.getOrCreateComponent(context)
        // Contextual profiles are a pro feature.
        if (!core.billingManager.proState.isPro) return
        val pending = goAsync()
        core.launch {
            try {
                core.profileManager.setProfileEnabled(request.uuid, request.enabled)
            } finally {
                pending.finish()
            }
        }
    }
}

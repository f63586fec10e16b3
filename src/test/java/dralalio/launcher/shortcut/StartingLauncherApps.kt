/*
 * Records, in one list shared by every instance, each shortcut id and each main activity (class
 * name plus user id) that the code under test asks LauncherApps to start. It resolves an intent's
 * component among the activities listed for that component's package. Its companion also builds
 * LauncherActivityInfo objects through hidden constructors, so a test can put activities in that
 * list.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's LauncherApps starts no shortcut or other profile's app, and resolves no activity; this one notes
 * what it was asked to start and resolves the activities added to it.
 */
@Implements(LauncherApps::class)
class StartingLauncherApps : ShadowLauncherApps() {
    @Implementation
    override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle) {
        // Only the id is kept: the package, bounds and user are dropped, so the same shortcut id
        // from two packages is recorded the same way.
        started += shortcutId
    }

    @Implementation
    protected fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        // For example, class com.example.alpha.Main started for user 10 is recorded as
        // "com.example.alpha.Main#10", so the same app in two profiles gives two different
        // entries.
        started += "${component.className}#${user.identifier}"
    }

    @Implementation
    protected fun resolveActivity(intent: Intent, user: UserHandle): LauncherActivityInfo? =
        getActivityList(intent.component?.packageName, user).firstOrNull { it.componentName == intent.component }

    companion object {
        /**
         * It is held in the companion, so entries outlive each shadow instance and build up across
         * tests; nothing in this class clears the list.
         */
        val started = mutableListOf<String>()

        /** An activity as LauncherApps lists it (its class has no public constructor). */
        fun activity(context: Context, component: ComponentName, label: String, user: UserHandle): LauncherActivityInfo {
            val info = ActivityInfo().apply {
                packageName = component.packageName
                name = component.className
                nonLocalizedLabel = label
                applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
            }
            // The internal class is hidden, so it is looked up by name; Class.forName throws if
            // the running framework has no such class.
            val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
            // No incremental-install state is given: the IncrementalStatesInfo argument is null.
            val internal = ReflectionHelpers.callConstructor(internalClass, ClassParameter.from(ActivityInfo::class.java, info),
                ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
                ClassParameter.from(UserHandle::class.java, user))
            // The public wrapper is built around the internal object with the given context, as
            // LauncherApps would return it.
            return ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
                ClassParameter.from(Context::class.java, context), ClassParameter.from(internalClass, internal))
        }
    }
}

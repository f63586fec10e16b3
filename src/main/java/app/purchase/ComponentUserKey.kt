/*
 * Identifies an app component together with the user profile it belongs to, so it can serve as a
 * key. Each secondary constructor builds the ComponentName and user from its input and passes them
 * to the primary constructor. Equality and hashing cover both the component and the nullable user.
 */
package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.LauncherComponent

class ComponentUserKey(val component: ComponentName, val user: UserHandle?) {

    val packageName: String get() = component.packageName

    val className: String get() = component.className

    val componentName: ComponentName get() = component

    /**
     * Keeps only the package name and user and drops the class name.
     */
    fun toPackageUserKey() : NotificationOwner {
        return NotificationOwner(packageName, user)
    }

    constructor(info: NotificationOwner, className: String) : this(ComponentName(info.packageName, className), info.user)

    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    /**
     * Whatever launcher.cacheStore.getUser returns for request.userId becomes the user.
     */
    constructor(launcher: LauncherComponent, request: IconRequest) : this(request.packageName, request.className, launcher.cacheStore.getUser(request.userId))

    constructor(packageName: String, className: String, user: UserHandle?) : this(ComponentName(packageName, className), user)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComponentUserKey) return false
        if (component != other.component) return false
        if (user != other.user) return false
        return true
    }

    override fun hashCode(): Int {
        var result = component.hashCode()
        // A null user adds 0, so the result is 31 times the component's hash. This agrees with
        // equals, which treats two null users as equal.
        result = 31 * result + (user?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=$component, OBTv3jW8ffAjfg=$user)"
    }

}

/*
 * Caches each user profile's serial number and maps serials and UserHandles in both directions.
 * init fills both maps through loadUserProfiles, a later call rebuilds them, and every map read
 * synchronizes on the instance, so a reload is never seen half done. The app's own handle and
 * serial are fixed at construction and returned without locking. create chooses a subclass by API
 * level, and only the Nougat-based ones report real quiet mode, which QuietModeSnapshot freezes
 * per profile.
 */
package app.purchase

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserHandle
import android.os.UserManager
import android.util.ArrayMap
import android.util.LongSparseArray
import dralalio.launcher.util.AndroidVersions
import dralalio.launcher.util.LauncherUtil

/**
 * Abstraction of [android.os.UserManager] that specializes in reading user profiles.
 */
open class UserProfiles private constructor(val context: Context) {
    /**
     * Protected so the Nougat subclass can query quiet mode.
     */
    protected val userManager: UserManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    private val packageManager: PackageManager = context.packageManager
    private val myHandle: UserHandle = android.os.Process.myUserHandle()

    private val mySerialNumber: Long = userManager.getSerialNumberForUser(myHandle)

    private lateinit var serialHandles: SerialBiMap<UserHandle>
    private lateinit var serialNumbers: ArrayMap<UserHandle, Long>

    /**
     * Must follow the field initializers above, since Kotlin runs them in declaration order and
     * loading needs userManager.
     */
    init {
        loadUserProfiles()
    }

    /**
     * Returns the serial number of [handle], passing it to [LauncherUtil.requireValidSerial] first.
     */
    fun requireSerialNumber(handle: UserHandle): Long {
        // An unknown handle yields -1 here, which is then what requireValidSerial checks.
        val serial = getSerialNumber(handle)
        LauncherUtil.requireValidSerial(serial)
        return serial
    }

    /**
     * Returns the serial associated with the given [handle]. If the handle is null or has never
     * been seen, then -1 is returned.
     */
    fun getSerialNumber(handle: UserHandle?): Long {
        // Runs before the null test; isCurrentUser(null) is false because myHandle is non-null, so
        // null still returns -1.
        if (isCurrentUser(handle)) {
            return mySerialNumber
        }
        if (handle == null) {
            return -1
        }
        return synchronized(this) {
            // A profile added since the last load maps to -1 until loadUserProfiles runs again.
            serialNumbers[handle] ?: -1
        }
    }

    fun getBadgedLabel(label: String?, user: UserHandle?): String {
        // A null label gives an empty string; a null user returns the label unbadged.
        val title = label ?: return ""
        return user?.let { packageManager.getUserBadgedLabel(title, it).toString() } ?: title;
    }

    fun loadUserProfiles() {
        synchronized(this) {
            // Both maps are rebuilt from scratch, so removed profiles vanish; a null userProfiles
            // list leaves them empty.
            serialHandles = SerialBiMap()
            serialNumbers = ArrayMap()
            userManager.userProfiles?.let { profiles ->
                for (handle in profiles) {
                    val sn = userManager.getSerialNumberForUser(handle)
                    serialHandles.put(sn, handle)
                    serialNumbers.put(handle, sn)
                }
            }
        }
    }

    val userHandles: List<UserHandle>
        get() = synchronized(this) {
            // Copied under the lock so callers can iterate while a reload replaces the maps.
            ArrayList(serialNumbers.keys)
        }

    fun getUserHandle(serial: Long): UserHandle? {
        if (serial == mySerialNumber) {
            return myHandle
        }
        return synchronized(this) {
            serialHandles.getHandle(serial)
        }
    }

    fun getMyHandle(): UserHandle = myHandle

    fun getUsers(): List<UserHandle> = userHandles

    /** The current locale, the key of locale-dependent stored labels and icons. */
    val locale: String get() = java.util.Locale.getDefault().toLanguageTag()

    fun getCurrentUser(): UserHandle = myHandle

    /** The app's own user. */
    val user: UserHandle get() = myHandle

    fun getUserSerial(user: UserHandle?): Long = getSerialNumber(user)

    fun serialFor(user: UserHandle?): Long = getSerialNumber(user)

    fun profileId(user: UserHandle?): Long = getSerialNumber(user)

    fun getUser(serial: Long): UserHandle? = getUserHandle(serial)

    fun format(label: CharSequence?, user: UserHandle?): String = getBadgedLabel(label?.toString(), user)

    /** Users of other profiles whose quiet mode (work profile paused) is on. */
    val quietModeUsers: Set<UserHandle>
        get() = userHandles.filter { isQuietModeEnabledFor(it) }.toSet()

    fun getMySerialNumber(): Long = mySerialNumber

    fun isCurrentUser(user: UserHandle?): Boolean {
        return user == myHandle
    }

    /**
     * The base class reports false for every handle; NougatProfiles overrides it with the
     * UserManager query.
     */
    protected open fun isQuietModeEnabledFor(userHandle: UserHandle) = false

    /**
     * Takes a snapshot of the quiet mode state of each user profile.
     */
    fun snapshotQuietModes() = synchronized(this) { QuietModeSnapshot() }

    inner class QuietModeSnapshot {
        /**
         * Read once at construction, so later quiet-mode changes need a new snapshot.
         */
        private val quietModes = userHandles.let { handles ->
            when {
                // with at most one profile, skip the per-user queries
                handles.size <= 1 -> emptyMap()
                else -> handles.map { it to isQuietModeEnabledFor(it) }.toMap()
            }
        }

        fun isQuietModeEnabled(handle: UserHandle): Boolean {
            // Missing handles read as not quiet, which covers every handle when there were 0 or 1
            // profiles.
            return quietModes[handle] ?: false
        }
    }

    companion object {

        fun create(context: Context): UserProfiles {
            // The first matching branch wins, so the checks run from the newest API level down.
            return when {
                AndroidVersions.isAtLeastPie -> Api28Profiles(context);
                AndroidVersions.isAtLeastNougatMr1 -> Api25Profiles(context);
                AndroidVersions.isAtLeastNougat -> NougatProfiles(context);
                else -> UserProfiles(context);
            }
        }
    }

    // API 24
    @TargetApi(Build.VERSION_CODES.N)
    private open class NougatProfiles(context: Context) : UserProfiles(context) {
        override fun isQuietModeEnabledFor(userHandle: UserHandle): Boolean {
            return userManager.isQuietModeEnabled(userHandle)
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private open class Api25Profiles(context: Context) : NougatProfiles(context) {
    }

    @TargetApi(Build.VERSION_CODES.P)
    private class Api28Profiles(context: Context) : Api25Profiles(context) {
    }
}

/**
 * CacheStore is only another name for UserProfiles.
 */
typealias CacheStore = UserProfiles

/** The user handles by serial number. */
class SerialBiMap<T> : LongSparseArray<T>() {
    /**
     * Null for serials never stored.
     */
    fun getHandle(serial: Long): T? = get(serial)
}

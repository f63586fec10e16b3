package dralalio.launcher.core

import android.os.Build
import dralalio.launcher.util.SdkChecks
import java.util.Locale

/**
 * System state tracker records current app's state in preferences and then allow to check
 * if currently stored one is still actual.
 *
 * @param launcher Parent launcher's container.
 */
class SystemStateTracker(private val launcher: LauncherComponent) {
  /**
   * Current app's state key.
   */
  private val stateKey = buildStateKey()

  /**
   * Save current state in system's preferences.
   */
  fun save() {
    // Skips the write when the stored key already matches, avoiding a redundant preferences
    // commit.
    if (!isChanged()) return

    val editor = launcher.preferences.edit()
    // apply() writes asynchronously; a read right after sees the new value in memory.
    editor.putString("dralalio.launcher.key.SYSTEM_STATE", stateKey)
    editor.apply()
  }

  /**
   * Check if currently saved system state is still applicable to the current app's state.
   */
  fun isChanged(): Boolean {
    // A missing entry yields null, which never equals the built key, so first run counts as
    // changed.
    val key = launcher.preferences.getString("dralalio.launcher.key.SYSTEM_STATE", null)
    return stateKey != key
  }

  /**
   * Grab necessary information and return full state key.
   */
  private fun buildStateKey(): String {
    // Nougat and above list every configured locale, so reordering languages also changes the key.
    val locale = if (SdkChecks.isAtLeastNougat) {
      launcher.context.resources.configuration.locales.toLanguageTags()
    } else {
      Locale.getDefault().toString()
    }

    // Example: "en-US-3-30-1" for locale en-US, state version 3, API 30; any part changing
    // invalidates the stored key.
    return buildString {
      append(locale).append('-')
      append(launcher.saveStore.stateVersion()).append('-')
      append(Build.VERSION.SDK_INT).append('-')
      append(1)
    }
  }

  companion object {
    /**
     * Drop the stored state key, so the next check sees the state as changed and rebuilds.
     */
    fun markChanged(launcher: LauncherComponent) {
      launcher.preferences.edit().remove("dralalio.launcher.key.SYSTEM_STATE").apply()
    }

    /**
     * Store current time in the preferences and return a [Long] value.
     */
    fun saveCurrentTime(launcher: LauncherComponent): Long {
      val time = System.currentTimeMillis()

      val editor = launcher.preferences.edit()
      editor.putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", time)
      editor.apply()

      return time
    }

    /**
     * Retrieve saved timestamp from the preferences or save current one, if that option is not
     * presented.
     */
    fun getLastUpdatedTime(launcher: LauncherComponent): Long {
      // Zero means never stored; the current time is then saved and returned.
      val time = launcher.preferences.getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0L)
      return if (time == 0L) saveCurrentTime(launcher) else time
    }
  }
}

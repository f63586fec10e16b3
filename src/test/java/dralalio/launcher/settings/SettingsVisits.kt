package dralalio.launcher.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Settings opened from home as the system runs it: home pauses, settings comes to the front, home stops. */
fun ActivityController<HomeActivity>.openSettings(): ActivityController<SettingsActivity> {
    get().openSettings()
    pause()
    val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(get()).nextStartedActivity).setup()
    stop()
    return settings
}

/** Taps the row of settings' list whose title is [text], the list laid out phone-sized. */
fun SettingsActivity.tapRow(text: String) {
    val list = findViewById<RecyclerView>(R.id.settings_list)
    list.measure(0, 0)
    list.layout(0, 0, 480, 4000)
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var row = find(list)!!
    while (row.parent !== list) row = row.parent as View
    row.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Settings as home's menu opens them. */
fun HomeActivity.openSettingsScreen(): SettingsActivity {
    openSettings()
    return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
}

/** An installed app with a launcher entry, [label] in package [pkg]. */
fun installApp(pkg: String, label: String) {
    val activity = ActivityInfo().apply {
        packageName = pkg; name = "$pkg.Main"
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
        nonLocalizedLabel = label
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply { this.activityInfo = activity; nonLocalizedLabel = label })
}

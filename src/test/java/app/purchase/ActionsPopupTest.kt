/*
 * Drives home in Robolectric to check the long-press popup of an app tile: notifications posted
 * through the launcher's NotificationListener, inline replies sent back through a RemoteInput
 * broadcast, a shortcut row and the swipe-actions edit entry. Every test starts with
 * openPopupWith, which syncs a shortcut into the database, connects the listener, posts the given
 * notifications with a ranking for each, pins the app's own item to the feed, launches home and
 * ends in longPressTile. The other helpers walk the dialog root's view tree by text and idle the
 * main looper, so the dialog manager's changes land before each assertion.
 */
package app.purchase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmationDialog
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.shortcut.StartingLauncherApps
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** Long-pressing an app tile on home opens its actions popup: notifications, reply, shortcuts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ActionsPopupTest.MeasuringPaint::class, ActionsPopupTest.MeasuringTextPaint::class,
    StartingLauncherApps::class])
class ActionsPopupTest {
    /**
     * Robolectric's Paint lacks the native text-measurement comparison (and its copies lose the text
     * size), so a precomputed text would never fit its view; on a device it is made from the view's
     * own metrics and fits, as it does here.
     */
    @Implements(Paint::class)
    open class MeasuringPaint : ShadowPaint() {
        /**
         * Reports any two paints as equal for measurement, so a precomputed text made with one
         * paint is accepted by a view that holds another.
         */
        @Implementation
        protected fun equalsForTextMeasurement(other: Paint): Boolean = true
    }

    /** The same for text paints, which would otherwise keep the plain shadow of earlier tests. */
    @Implements(TextPaint::class)
    class MeasuringTextPaint : MeasuringPaint()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test reads home's dialog state, preferences, database and feed through this component,
     * so it must be the one the launched home uses.
     */
    private val component = LauncherApplication.getOrCreateComponent(app)
    /**
     * home, tile and appItem are set by openPopupWith and longPressTile; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    private lateinit var tile: View
    private lateinit var appItem: AppInfoItem

    /**
     * Advances the paused main looper's clock by 600 ms, running every task that falls due in that
     * span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Delegates to the shared idleMainUntil with a 600 ms step and a count of 60; the callers
     * assert its Boolean result.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(600), 60, done = done)

    /**
     * Collects the text of every shown TextView under view, depth first in child order; isShown
     * checks the whole parent chain, so text under a hidden group contributes nothing, and an
     * EditText adds its current content.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the list row that holds text: it climbs to the direct child of the nearest
     * RecyclerView. A missing text throws NullPointerException, and a parent that is not a View
     * throws ClassCastException before any RecyclerView is reached.
     */
    private fun clickRow(text: String) {
        var row = find(home.dialogRoot, text)!!
        while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
        row.performClick()
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; unlike texts it
     * ignores isShown, so a hidden view can match.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Kept so that the clear-all test can read the shadow's active notifications afterwards.
     */
    private lateinit var listener: NotificationListener

    /** Long press on the app's tile, laid out on home, and wait for its popup. */
    private fun longPressTile() {
        // A fixed 1080×1920 measure and layout pass makes the RecyclerView create child views;
        // without it there is no tile to search.
        val list = home.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val label = appItem.getDisplayName().toString()
        // first throws NoSuchElementException if no laid-out child shows the app's label, so the
        // tile must fall within that first screen.
        tile = (0 until list.childCount).map { list.getChildAt(it) }.first { label in texts(it) }
        tile.performLongClick()
        // The dialog becomes current only after posted work runs, hence the poll; the extra idle
        // then lets the popup's content bind.
        assertTrue(idleUntil { component.dialogManager.currentDialog is ActionsDialogModel })
        idle()
    }

    /** The app itself stands for an installed app: a pinned shortcut of it is synced first. */
    private fun openPopupWith(vararg notifications: Notification) {
        // Grants the shadow host permission so the launcher may read shortcuts. The shortcut's
        // activity is HomeActivity, the same component as appItem below, which ties it to this
        // tile; a flag is set on the built ShortcutInfo by reflection through its addFlags method.
        val launcherApps = shadowOf(app.getSystemService(LauncherApps::class.java))
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(ShortcutInfo.Builder(app, "compose").setShortLabel("Compose")
            .setActivity(ComponentName(app, HomeActivity::class.java))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/compose"))).build()
            .also { ReflectionHelpers.callInstanceMethod<Any>(it, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType, 2)) })
        // onTick is called by hand. The sync it starts is polled through the shortcut DAO, read
        // with runBlocking on Dispatchers.IO, until at least one entity is stored.
        component.shortcutManager.onTick(0)
        assertTrue(idleUntil { runBlocking(Dispatchers.IO) { component.database.shortcutDao.getAllEntities() }.isNotEmpty() })

        component.preferences.edit { putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true) }
        listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        val posted = ArrayList<StatusBarNotification>()
        // Each notification gets id 7 + i under this app's package and user, so their keys differ:
        // two notifications get ids 7 and 8.
        notifications.forEachIndexed { i, notification ->
            val sbn = StatusBarNotification(app.packageName, app.packageName, 7 + i, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis())
            posted += sbn
            shadowOf(listener).addActiveNotification(sbn)
            // Each post carries a RankingMap covering every notification posted so far, not only
            // the new one; the second post, for example, ranks both id 7 and id 8. Key, importance
            // and channel are set by reflection on each Ranking.
            listener.onNotificationPosted(sbn, RankingMap(posted.map { n -> Ranking().also {
                ReflectionHelpers.setField(it, "mKey", n.key)
                ReflectionHelpers.setField(it, "mImportance", NotificationManager.IMPORTANCE_DEFAULT)
                ReflectionHelpers.setField(it, "mChannel", NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT))
            } }.toTypedArray()))
            idle()
        }

        // Picks the model's AppInfoItem for HomeActivity, the component the shortcut names, and
        // pins it so that home shows its tile.
        appItem = component.launcherModel.items.filterIsInstance<AppInfoItem>()
            .first { it.component.className == HomeActivity::class.java.name }
        component.feedManager.pinnedFeed.addItems(listOf(appItem))
        home = launchHome().get()
        idle()
        longPressTile()
    }

    /**
     * One action labelled label, with a RemoteInput keyed text and a mutable broadcast
     * PendingIntent so the reply results can be filled in when it is sent. Both messages use
     * request code 1, but their intents differ by action, so the PendingIntents stay distinct.
     */
    private fun message(text: String, replyAction: String, label: String = "Reply") = Notification.Builder(app, "chat")
        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ann").setContentText(text)
        .addAction(Notification.Action.Builder(null, label,
            PendingIntent.getBroadcast(app, 1, Intent(replyAction), PendingIntent.FLAG_MUTABLE))
            .addRemoteInput(RemoteInput.Builder("text").setLabel("Reply").build()).build()).build()

    /** Types [text] into the reply box and sends it; returns what reached [replyAction]'s RemoteInput. */
    private fun sendReply(text: String, replyAction: String): String {
        home.dialogRoot.findViewById<EditText>(R.id.reply_edit_text).setText(text)
        home.dialogRoot.findViewById<View>(R.id.reply_button_send).performClick()
        idle()
        // last throws NoSuchElementException if nothing was broadcast with replyAction; the
        // RemoteInput results are then read back under the key text.
        val sent = shadowOf(app).broadcastIntents.last { it.action == replyAction }
        return RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString()
    }

    @Test
    fun popupShowsNotificationRepliesInlineAndLaunchesShortcut() {
        openPopupWith(message("Coming tonight?", "com.example.REPLY"))

        val shown = texts(home.dialogRoot)
        assertTrue(shown.toString(), "Coming tonight?" in shown)
        assertTrue(shown.toString(), "Compose" in shown)

        assertEquals("Yes!", sendReply("Yes!", "com.example.REPLY"))

        clickRow("Compose")
        idle()
        // StartingLauncherApps records started shortcuts; its list must end with compose, the id
        // of the shortcut built in openPopupWith.
        assertEquals("compose", StartingLauncherApps.started.last())
    }

    /** The reply chip in the row of the notification that shows [text]. */
    private fun replyChip(text: String, label: String = "Reply"): View {
        // Climbs to the row the way clickRow does, then searches for the label only inside that
        // row, so each chip is found in its own row even when both read Reply.
        var row = find(home.dialogRoot, text)!!
        while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
        return find(row, label)!!
    }

    @Test
    fun withTwoNotificationsEachReplyChipOpensTheBoxForItsOwn() {
        openPopupWith(message("Coming tonight?", "com.example.REPLY_A"), message("Lunch tomorrow?", "com.example.REPLY_B", "Answer"))
        val replyGroup = home.dialogRoot.findViewById<View>(R.id.reply_group)
        val box = home.dialogRoot.findViewById<EditText>(R.id.reply_edit_text)
        // The reply box stays hidden until a chip is tapped.
        assertFalse(replyGroup.isShown)

        replyChip("Lunch tomorrow?", "Answer").performClick()
        idle()
        assertTrue(replyGroup.isShown)
        assertEquals("Answer", box.hint.toString())
        assertEquals("See you", sendReply("See you", "com.example.REPLY_B"))

        // Straight to the other notification's chip: the box takes its hint, and a draft stays with its own
        box.setText("draft for B")
        // A's chip gives the box A's label as hint and an empty text, since the draft belongs to
        // B.
        replyChip("Coming tonight?").performClick()
        idle()
        assertTrue(replyGroup.isShown)
        assertEquals("Reply", box.hint.toString())
        assertEquals("", box.text.toString())
        // Back on B, its draft returns to the box.
        replyChip("Lunch tomorrow?", "Answer").performClick()
        idle()
        assertEquals("draft for B", box.text.toString())
        replyChip("Coming tonight?").performClick()
        idle()
        assertEquals("Yes!", sendReply("Yes!", "com.example.REPLY_A"))
    }

    @Test
    fun closingThePopupKeepsTheNotificationsAndClearAllDismissesThem() {
        openPopupWith(message("Coming tonight?", "com.example.REPLY_A"), message("Lunch tomorrow?", "com.example.REPLY_B"))
        replyChip("Lunch tomorrow?").performClick()
        idle()
        home.dialogRoot.findViewById<EditText>(R.id.reply_edit_text).setText("draft for B")
        // Closes the popup by its dismiss view; the poll waits until the dialog manager holds no
        // dialog.
        home.dialogRoot.findViewById<View>(R.id.dismiss_view).performClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog == null })

        // The dot stays, and the popup lists the same notifications again; the draft waits for its own.
        longPressTile()
        assertEquals(View.VISIBLE, tile.findViewById<View>(R.id.badge).visibility)
        val shown = texts(home.dialogRoot)
        assertTrue(shown.toString(), "Coming tonight?" in shown && "Lunch tomorrow?" in shown)
        replyChip("Coming tonight?").performClick()
        idle()
        assertEquals("", home.dialogRoot.findViewById<EditText>(R.id.reply_edit_text).text.toString())

        val clearAll = home.dialogRoot.findViewById<View>(R.id.clear_all_view)
        assertTrue(clearAll.isShown)
        // Clear all must cancel both notifications, so the listener's active list ends empty.
        clearAll.performClick()
        idle()
        assertTrue(listener.activeNotifications.isEmpty())
    }

    @Test
    fun withoutNotificationsOnlyTheShortcutsShow() {
        openPopupWith()
        val shown = texts(home.dialogRoot)
        assertTrue(shown.toString(), "Compose" in shown)
        assertFalse(home.dialogRoot.findViewById<View>(R.id.reply_group).isShown)
    }

    @Test
    fun swipeActionsAreTurnedOnAndChosenFromThePopupsEditEntry() {
        openPopupWith()
        val edit = home.dialogRoot.findViewById<View>(R.id.edit_view)
        // With swipe actions off, the edit entry opens a ConfirmationDialog, whose checkbox turns
        // them on.
        edit.performClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog is ConfirmationDialog })
        // Swipe actions are off: the dialog offers the switch, and a tap beside it brings the popup back.
        home.dialogRoot.findViewById<CompoundButton>(R.id.dialog_checkbox).performClick()
        assertTrue(component.preferences.swipeActionsEnabled.get())
        component.dialogManager.dismissCurrent(false)
        assertTrue(idleUntil { component.dialogManager.currentDialog is ActionsDialogModel })

        // Now on, with none chosen yet: OK opens the editor, which keeps the checked action.
        home.dialogRoot.findViewById<View>(R.id.edit_view).performClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog is ConfirmationDialog })
        home.dialogRoot.findViewById<View>(R.id.button_positive).performClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog is EditSwipeActionsModel })
        idle()
        clickRow("Compose")
        component.dialogManager.dismissCurrent(false)
        // chosen loads the stored app config on Dispatchers.IO at each call; a null config makes
        // !! throw inside the poll.
        val chosen = { runBlocking(Dispatchers.IO) { component.appConfigs.load(appItem)!!.swipeActions.map { it.getDisplayName().toString() } } }
        assertTrue(idleUntil { chosen() == listOf("Compose") })

        // With a swipe action chosen, the edit entry opens the editor directly, the action checked.
        tile.performLongClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog is ActionsDialogModel })
        idle()
        home.dialogRoot.findViewById<View>(R.id.edit_view).performClick()
        assertTrue(idleUntil { component.dialogManager.currentDialog is EditSwipeActionsModel })
        idle()
        var row = find(home.dialogRoot, "Compose")!!
        // Climbs until a view holds the sheet_check CompoundButton, the row of the swipe-actions
        // editor, rather than stopping at a RecyclerView.
        while (row.findViewById<CompoundButton?>(R.id.sheet_check) == null) row = row.parent as View
        assertTrue(row.findViewById<CompoundButton>(R.id.sheet_check).isChecked)
    }
}

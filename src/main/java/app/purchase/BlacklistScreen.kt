/*
 * Builds the screen for choosing apps to hide, starting from the blacklist feed's current items
 * sorted by label. Candidates passed to sortAndTrim are narrowed to app entries, filtered by flag
 * bits and layout mode, cleared of default-handler apps, then ordered by info flags. Each
 * selection change overwrites the blacklist feed, and the title shows the selected count against
 * the total.
 */
package app.purchase

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class BlacklistScreen(appComponent: AppComponent) : SelectableItemsScreen(
    appComponent,
    ItemOrigin.BLACKLIST_ADD,
    appComponent.feedManager.blacklistFeed.itemsSnapshot.sortedBy { it.getLabel() },
    false
) {
    // Kept in a field because sortAndTrim resolves several intents through getPackageName on each
    // call.
    private val packageManager = context.packageManager
    override val extraEntries: Array<ExtraEntry> = arrayOf(
        HideAppsEntry(appComponent, R.string.hide_apps_title, R.string.hide_apps_description)
    )

    // Returns null when no default activity matches, so listOfNotNull drops that intent from the
    // handler list.
    private fun getPackageName(intent: Intent): String? =
        packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

    // The selected count is passed twice: once to pick the plural form and once as the first
    // format argument, with totalCount as the second.
    override fun createTitle(): ScreenTitle {
        val size = selectedItems.size
        val quantityString = appComponent.context.resources.getQuantityString(
            R.plurals.blacklist_toolbar,
            size,
            size,
            totalCount
        )
        return ScreenTitle(quantityString, actionCount = 1)
    }

    // The whole feed is replaced rather than merged, so it mirrors the full selection; an empty
    // list clears it and sets no flag.
    override fun onSelectionChanged(items: List<ActionItem>) {
        appComponent.feedManager.blacklistFeed
            .replaceItems(items)
        // An app hidden finishes the hide-apps tip (onboarding step 8)
        if (items.isNotEmpty()) appComponent.onboarding.addFlag(8L)
    }

    override fun sortAndTrim(items: List<ActionItem>): List<ActionItem> {
        // Entries that are not AppInfoItem are dropped here and never reach the result.
        val originalItems = ArrayList<AppInfoItem>()

        items.forEach {
            if (it is AppInfoItem) {
                originalItems.add(it)
            }
        }

        val hasGridLayout = appComponent.settings.isGridLayoutEnabled
        // In grid mode an item is excluded once infoFlags reaches this value, unless
        // SystemAppFilter matches it; in list mode the value is never read.
        val minInfoFlags = if (hasGridLayout) 384 else Int.MIN_VALUE

        // Default handlers for common intents; their apps are never offered here
        val defaultHandlerPackages = listOfNotNull(
            getPackageName(Intent(Intent.ACTION_VIEW, Uri.parse("http://"))),
            getPackageName(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)),
            Telephony.Sms.getDefaultSmsPackage(context),
            getPackageName(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+123456"))),
            getPackageName(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)),
            getPackageName(Intent(Intent.ACTION_VIEW).setType("image/*")),
            getPackageName(Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build())),
            getPackageName(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.homescreen")))
        )

        // Keep flagged apps and apps outside the layout's criteria, except the handlers above
        return originalItems
            .filterNot { item ->
                (!SystemAppFilter(item) && (if (hasGridLayout) item.infoFlags() >= minInfoFlags else !item.isSystemApp())) ||
                        item.packageName in defaultHandlerPackages
            }
            .sortedWith(AppOrderComparator)
    }

    // True only when every bit of the mask is set in flags; such items skip the layout check and
    // stay unless they are default handlers.
    private object SystemAppFilter : (AppInfoItem) -> Boolean {
        override fun invoke(item: AppInfoItem): Boolean {
            return item.flags and 0x870000L == 0x870000L
        }
    }

    // Sorts ascending by infoFlags; on ties the operands are swapped, so with equal flags a system
    // app on the left gives false.compareTo(true) = -1 and comes first.
    private object AppOrderComparator : Comparator<AppInfoItem> {
        override fun compare(left: AppInfoItem, right: AppInfoItem): Int {
            val flagsDiff = left.infoFlags().compareTo(right.infoFlags())
            return when (flagsDiff) {
                0 -> right.isSystemApp().compareTo(left.isSystemApp())
                else -> flagsDiff
            }
        }
    }

    companion object

}

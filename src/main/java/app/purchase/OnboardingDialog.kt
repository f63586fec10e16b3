package app.purchase

import android.content.Intent
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * A tip card in the home list: an icon, a message and one button. After the button's action the
 * tip's channel is announced again, so a finished tip leaves the list.
 */
class OnboardingDialog(
    val listener: DialogListener,
    val messageRes: Int,
    val buttonText: Int = R.string.button_okay,
    val icon: Int = 0,
    val onButtonClick: (OnboardingDialog, View) -> Unit,
) : ExtraEntry(listener.host, 3), HomeHsi {

    /** What a card needs from the screen that shows it: the component and its request. */
    class DialogListener(val host: AppComponent, val request: StateStore.Request? = null) {
        fun onFinished() {
            request?.let { host.stateStore.notifyChannel(it.channel, it.provider) }
        }

        /** Shows the hide-apps list on home. */
        fun openHideApps() {
            host.settings.updateScreen(BlacklistScreen(host))
        }

        fun openNotificationSettings() {
            host.context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    val channel: Channel? get() = listener.request?.channel

    override fun type() = if (channel == Channel.MOST_USED_EXPLANATION) HsiType.MOST_USED_INFO else HsiType.INFO

    override fun position() = channel?.ordinal ?: 0

    override fun bind(holder: TileAdapter.TileViewHolder) {
        holder as TileAdapter.InfoTileViewHolder
        holder.icon.setImageResource(icon)
        holder.headerText.setText(messageRes)
        holder.actionText.setText(buttonText)
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        onButtonClick(this, view)
        listener.onFinished()
    }

    override fun isSameItem(other: ExtraEntry) = other is OnboardingDialog && other.messageRes == messageRes

    override fun hasSameContent(other: ExtraEntry) = isSameItem(other)
}

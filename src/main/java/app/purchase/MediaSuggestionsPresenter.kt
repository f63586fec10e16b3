package app.purchase

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.AndroidVersion
import dralalio.launcher.util.SwitchCaseException

/**
 * Shows media suggestion cards only while enabled and a wired or Bluetooth audio output is
 * connected, or media suggestions are flagged available; the tutorial dialog is offered the first
 * time the cards become active.
 */
class MediaSuggestionsPresenter(component: AppComponent, screen: HomeScreen) : BasePresenter(component, screen),
    BillingManager.BillingReadyListener, HomeActionDispatcher.Listener, EventTickListener {

    private val component: AppComponent get() = getComponent()

    private val cardRepository = component.iconLayout.suggestedFeed

    private var enabled = false
    private var active = false

    private var wiredConnected = false
    private var bluetoothConnected = false
    private var receiverRegistered = false

    private val audioManager = if (AndroidVersion.isAtLeastMarshmallow) {
        component.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    } else {
        null
    }

    private val audioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra defaults to STATE_ON and is ignored; only an explicit
                    // STATE_OFF clears the Bluetooth flag, while turning on waits for an A2DP
                    // connection event.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) == BluetoothAdapter.STATE_OFF) {
                        setBluetoothConnected(false)
                    }
                }
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // Any state other than STATE_CONNECTED, including the default 0 and
                    // connecting, counts as disconnected.
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)
                    setBluetoothConnected(state == BluetoothProfile.STATE_CONNECTED)
                }
                AudioManager.ACTION_HEADSET_PLUG -> {
                    // The headset plug extra is 0 for unplugged and 1 for plugged; -1 means it was
                    // absent and is logged rather than treated as a change.
                    val state = intent.getIntExtra("state", -1)
                    when (state) {
                        0 -> setWiredConnected(false)
                        1 -> setWiredConnected(true)
                        else -> logError(SwitchCaseException(state))
                    }
                }
                else -> {
                    logError(SwitchCaseException(intent.action))
                }
            }
        }
    }

    private fun setBluetoothConnected(isConnected: Boolean) {
        // Ignoring unchanged values keeps duplicate broadcasts from re-running updateActiveState.
        if (isConnected != bluetoothConnected) {
            bluetoothConnected = isConnected
            updateActiveState()
        }
    }

    private fun setWiredConnected(isConnected: Boolean) {
        if (isConnected != wiredConnected) {
            wiredConnected = isConnected
            updateActiveState()
        }
    }

    private fun updateAudioDevices() {
        // Below Marshmallow there is no device query, so both flags are reset to false and rely on
        // later broadcasts.
        val outputDevices = if (AndroidVersion.isAtLeastMarshmallow) {
            audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        } else {
            null
        }

        var newWired = false
        var newBt = false

        outputDevices?.forEach {
            when (it.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                    newWired = true
                }
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
                    newBt = true
                }
                else -> {
                }
            }
        }

        setWiredConnected(newWired)
        setBluetoothConnected(newBt)

        // Forces a recompute when media is available, since the setters above only recompute on a
        // change.
        if (mediaAvailable) {
            updateActiveState()
        }
    }

    private fun registerReceiver3() {
        // Guards against double registration, which the two callers (ticks and enable) would
        // otherwise cause.
        if (receiverRegistered) {
            return
        }

        if (!enabled) {
            return
        }

        // Seeds current device state first, because the plug and connection broadcasts only report
        // later changes.
        updateAudioDevices()

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_HEADSET_PLUG)
        }

        component.context.registerReceiver(audioReceiver, filter)
        receiverRegistered = true
    }

    private fun unregisterReceiver3() {
        // unregisterReceiver throws if the receiver is not registered, so the flag must be checked
        // first.
        if (!receiverRegistered) {
            return
        }

        component.context.unregisterReceiver(audioReceiver)
        receiverRegistered = false
    }


    private fun updateActiveState() {
        val oldActive = active
        // Active requires enabled; any one of the three sources then suffices, so losing Bluetooth
        // with wired still plugged in leaves the cards shown.
        val newActive = enabled && (bluetoothConnected || wiredConnected || mediaAvailable)

        if (oldActive != newActive) {
            active = newActive

            if (newActive && component.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)) {
                component.stateStore.showDialog(Channel.MEDIA_EXPLANATION, this)
            }

            // The screen is refreshed only on an actual change of active, so repeated device
            // events with the same outcome cost nothing.
            screen.updateHsiCollection(cardRepository.getItems())
        }
    }

    private var mediaAvailable: Boolean = FeatureFlags.isMediaSuggestionsEnabled()

    init {
        component.billingManager.addListener(this)
        component.backupManager.dispatcher.addListener(this)
    }

    private fun updateMediaSuggestions() {
        // The one-time suggestion runs only while the preference is unset and the fourth pro flag
        // is on; the preference is set even when no app matches, so it never retries.
        val shouldCheck = !component.preferences.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false) && component.billingManager.proState.isPro
        if (shouldCheck) {
            // Suggest the highest-ranked app that has flag 0x10 set; done only once.
            val app = component.iconLayout.appListFeed.itemsSnapshot.filterIsInstance<AppInfoItem>().filter {
                // Example: a value of 0x30 has bit 0x10 set and matches; 0x20 does not.
                it.infoFlags() and 0x10L == 16L
            }.maxByOrNull { it.rank }

            component.preferences.edit {
                putBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true)
            }

            if (app != null) {
                cardRepository.addItems(listOf(app))
            }
        }

        // Enabled needs at least one card and the fourth pro flag; the receiver follows this
        // state.
        val newEnabled = !cardRepository.getItems().isEmpty() && component.billingManager.proState.isPro
        if (enabled != newEnabled) {
            enabled = newEnabled
            if (enabled) {
                registerReceiver3()
            } else {
                unregisterReceiver3()
            }
            // Active follows enabled, so disabled cards leave the screen.
            updateActiveState()
        }
    }

    /**
     * Refresh only unregisters; the next tick re-registers if still enabled.
     */
    override fun onRefresh() {
        unregisterReceiver3()
    }

    override fun items(): List<ItemInfo> {
        return if (active) {
            cardRepository.getItems()
        } else {
            emptyList()
        }
    }

    override fun onTick(time: Long) {
        registerReceiver3()
    }

    override fun isEnabled(channel: Channel): Boolean {
        return when (channel) {
            Channel.MEDIA_EXPLANATION -> {
                component.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
            }
            else -> throw SwitchCaseException(channel)
        }
    }

    private fun createMediaTutorial(listener: OnboardingDialog.DialogListener): OnboardingDialog {
        return OnboardingDialog(listener,
            R.string.tutorial_music,
            icon = R.drawable.ic_music_note_24dp,
            onButtonClick = { _, _ ->
                component.preferences.edit {
                    putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false)
                }
            })
    }

    override fun createStep(channel: Channel, listener: OnboardingDialog.DialogListener): OnboardingDialog {
        return when (channel) {
            Channel.MEDIA_EXPLANATION -> createMediaTutorial(listener)
            else -> throw SwitchCaseException(channel)
        }
    }

    override fun onPurchaseChanged(update: BillingManager.PurchaseUpdate) {
        updateMediaSuggestions()
    }

    override fun createItemHolder(item: ItemInfo): HomeInfoHsi? {
        val id: Int
        // The position in the current card list is the holder id; inactive or unknown items get -1
        // and no holder.
        id = if (active) cardRepository.getItems().indexOf(item) else -1
        if (id >= 0) {
            return HomeInfoHsi(component, HsiType.MUSIC, id, item)
        } else {
            return null
        }
    }

    fun onMediaStateChanged() {
        updateMediaSuggestions()
    }

    fun onSuggestionsChanged(i: Int) {
        when (i) {
            // Only code 1 triggers an update; other codes are ignored.
            1 -> updateMediaSuggestions()
        }
    }

}

typealias BasePresenter = HsiProvider

package com.fenvotor.saltim.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat

/**
 * Follows the conference's audio route: a wired headset plugged in or out, or a Bluetooth headset's audio
 * link coming and going, is reported to [listener]; [speakerOn] says whether the speaker plays.
 */
class CallAudioRouter(val context: Context, private val listener: Listener) {

    interface Listener {
        fun onAudioRouteChanged()
    }

    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val bluetoothHelper = BluetoothHelper()

    @Suppress("DEPRECATION")
    val speakerOn: Boolean
        get() = audioManager.isSpeakerphoneOn

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listener.onAudioRouteChanged()
        }
    }

    init {
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** The audio link of a Bluetooth headset. */
    inner class BluetoothHelper {
        @Suppress("DEPRECATION")
        fun stop() {
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
            }
        }
    }
}

package com.fenvotor.saltim.calls.audio

import android.content.Context
import android.media.AudioManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The audio route of a one-to-one call: communication mode while the call runs, earpiece or speaker.
 */
@Singleton
class CallAudioManager @Inject constructor(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Puts the audio in communication mode once the call is connected. */
    fun startAudio() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    @Suppress("DEPRECATION")
    fun setSpeakerOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    /** Back to the normal mode and the earpiece when the call ends. */
    @Suppress("DEPRECATION")
    fun stopAudio() {
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}

package app.voip.state

import android.media.AudioManager
import android.media.ToneGenerator
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The tones of a one-to-one call on the voice stream: the hold tone while the contact holds the call, and the
 * short sound effect when a call ends (busy or hung up by the contact).
 */
@Singleton
class HoldTonePlayer @Inject constructor() {

    private var toneGenerator: ToneGenerator? = null
    private var holdTonePlaying = false
    private var soundEffectPlaying = false

    /** Prepares the tone generator before a call starts; a device without one plays nothing. */
    @Synchronized
    fun loadHoldTone() {
        if (toneGenerator == null) {
            toneGenerator = try {
                ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            } catch (e: RuntimeException) {
                Timber.w("No tone generator: $e")
                null
            }
        }
    }

    @Synchronized
    fun playHoldTone() {
        loadHoldTone()
        holdTonePlaying = toneGenerator?.startTone(ToneGenerator.TONE_SUP_CALL_WAITING) == true
    }

    @Synchronized
    fun stopHoldTone() {
        if (holdTonePlaying) toneGenerator?.stopTone()
        holdTonePlaying = false
    }

    /** Plays [tone] (a ToneGenerator tone) once for [durationMs]. */
    @Synchronized
    fun playSoundEffect(tone: Int, durationMs: Int) {
        loadHoldTone()
        soundEffectPlaying = toneGenerator?.startTone(tone, durationMs) == true
    }

    @Synchronized
    fun stopSoundEffect() {
        if (soundEffectPlaying) toneGenerator?.stopTone()
        soundEffectPlaying = false
    }

    /** Stops any tone. */
    fun stop() {
        stopHoldTone()
        stopSoundEffect()
    }

    @Synchronized
    fun release() {
        holdTonePlaying = false
        soundEffectPlaying = false
        toneGenerator?.release()
        toneGenerator = null
    }
}

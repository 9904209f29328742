package app.audio

import android.media.AudioManager
import timber.log.Timber

/**
 * The focus listener of a recording or an inline audio message; [requestedFocus] is the focus it asked for
 * (AUDIOFOCUS_GAIN by default). Changes are logged.
 */
class AudioFocusListener(private val requestedFocus: Int = AudioManager.AUDIOFOCUS_GAIN) :
    AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Timber.d("Audio focus changed: %d (requested %d)", focusChange, requestedFocus)
    }
}

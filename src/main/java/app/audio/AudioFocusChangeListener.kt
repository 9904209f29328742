package app.audio

import android.media.AudioManager
import timber.log.Timber

/**
 * The focus listener of the app's own playback and call audio requests: focus changes are only logged, the
 * players keep their state.
 */
class AudioFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Timber.d("Audio focus changed: %d", focusChange)
    }
}

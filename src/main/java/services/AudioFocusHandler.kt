package services

import android.content.Context
import android.media.AudioManager
import javax.inject.Inject

/**
 * The audio manager the players request and abandon their audio focus with.
 */
class AudioFocusHandler @Inject constructor(context: Context) {
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}

package services

import android.content.Context
import android.media.MediaPlayer
import javax.inject.Inject

/**
 * Makes the media players of the audio messages.
 */
class MediaPlayerProvider @Inject constructor(val context: Context) {
    fun create(): MediaPlayer = MediaPlayer()
}

package app.audio

import android.media.MediaPlayer

/** The preview played to its end: it stops as a pause does, and the next play starts it over. */
class CompletionListener(private val owner: AudioPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        owner.pause()
    }
}

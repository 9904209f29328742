package app.audio

import android.media.MediaPlayer

/** The preview's file is loaded: it starts playing and the owner is told. */
class PreparedListener(private val owner: AudioPlayer) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        owner.onPrepared()
    }
}

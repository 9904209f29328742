/*
 * Relays MediaPlayer completion to the owning MessageAudioPlayer by invoking its onCompleted
 * callback.
 */
package app.audio

import android.media.MediaPlayer

class AudioCompletionListener(
		private val owner : MessageAudioPlayer) : MediaPlayer.OnCompletionListener {
	override fun onCompletion(mp: MediaPlayer?) {
		owner.onCompleted()
	}
}

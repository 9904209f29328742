/*
 * Plays the audio at uri through one reused MediaPlayer, requesting transient exclusive audio
 * focus on each play and abandoning it on pause or when loading fails. The first play that is
 * granted focus loads and synchronously prepares the source; after that, play only restarts the
 * player and fires onResumed. The owner assigns uri and the callbacks before calling play.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import services.AudioFocusHandler
import services.MediaPlayerProvider
import timber.log.Timber

class AudioPlayer(
		private val context: Context,
		private val mediaPlayerProvider: MediaPlayerProvider,
		private val audioFocusHandler: AudioFocusHandler
) {

	var onPrepared: () -> Unit = {}
	var onResumed: () -> Unit = {}
	var onPaused: () -> Unit = {}
	var uri: Uri? = null
	private var player: MediaPlayer? = null

	/** The player of the loaded file; null until the first play. */
	val mediaPlayer: MediaPlayer?
		get() = player

	/** Whether the preview is playing, as the screen that owns it last set it. */
	var playing = false
	private var prepared = false
	private lateinit var focusRequest: AudioFocusRequestCompat

	fun play() {
		// The request is built once and cached, so pause() abandons the same request that play()
		// obtained.
		val f = if (this::focusRequest.isInitialized) {
			focusRequest
		} else {
			val fr = AudioFocusRequestCompat
					.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
					.setAudioAttributes(
							AudioAttributesCompat
									.Builder()
									.setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
									.setUsage(AudioAttributesCompat.USAGE_MEDIA)
									.build()
					)
					.setOnAudioFocusChangeListener(AudioFocusChangeListener())
					.build()

			focusRequest = fr
			fr
		}
		val result = AudioManagerCompat.requestAudioFocus(audioFocusHandler.audioManager, f)
		// If focus is refused, nothing is loaded or started and no callback fires.
		if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if (prepared) {
				player?.start()
				onResumed()
			} else {
				startPlayback()
			}
		}
	}

	private fun startPlayback() {
		// Reusing the player needs reset() first, which returns it to the idle state where
		// setDataSource is allowed.
		if (player == null) {
			player = mediaPlayerProvider.create()
		} else {
			player?.reset()
		}

		// While uri is still null nothing is loaded and prepared stays false, so the next play
		// tries again.
		uri?.let { uri ->
			try {
				player?.setOnPreparedListener(PreparedListener(this))
				player?.apply {
					setOnCompletionListener(CompletionListener(this@AudioPlayer))
					setDataSource(context, uri)
					setAudioAttributes(AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.build())
					prepare()
					prepared = true
				}
			} catch (e: Exception) {
				Timber.e(e, "Something went wrong. Maybe the filename, re-writing with uuid filename and trying again")
				// focusRequest is initialized by this point because startPlayback is only reached
				// from play, after the request was built.
				AudioManagerCompat.abandonAudioFocusRequest(audioFocusHandler.audioManager, focusRequest)
				onPaused()
			}
		}
	}


	fun pause() {
		if (this::focusRequest.isInitialized) {
			AudioManagerCompat.abandonAudioFocusRequest(
					audioFocusHandler.audioManager,
					focusRequest
			)
		}
		player?.pause()
		onPaused()
	}
}

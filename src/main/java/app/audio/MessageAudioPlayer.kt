/*
 * Plays a message's audio attachment and tracks which message is loaded through messageId and
 * correlationId. prepare must run before play: it loads the attachment file synchronously into a
 * reused MediaPlayer. If that throws, it renames the file to a random UUID name under filesDir,
 * saves the new path through attachmentRepository and builds a fresh player from it. play requests
 * audio focus and starts the player, pause acts only for the loaded message, and release frees the
 * player and fires onStopped. includeAudio selects media playback attributes over
 * voice-communication ones.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.attachments.FileService
import app.attachments2.MessageRepository
import app.player.MessagePlayer
import repositories.AttachmentRepository
import com.fenvotor.saltim.db.Message2
import java.io.File
import java.util.UUID
import services.AudioFocusHandler
import services.MediaPlayerProvider
import timber.log.Timber

class MessageAudioPlayer(
		private val context: Context,
		private val mediaPlayerProvider: MediaPlayerProvider,
		private val audioFocusHandler: AudioFocusHandler,
		private val messageCache: MessageRepository,
		private val fileService: FileService,
		private val attachmentRepository: AttachmentRepository
) : MessagePlayer {

	var onCompleted: () -> Unit = {}
	var onStarted: (Message2) -> Unit = {}
	var onPaused: (Message2) -> Unit = {}
	var onStopped: () -> Unit = {}

	// Current player state
	var player: MediaPlayer? = null
		private set
	/**
	 * Zero until prepare runs; pause compares a message's id against it.
	 */
	var messageId: Long = 0
		private set
	var correlationId: String? = null
		private set

	private var prepared = false

	/**
	 * Reports 0 when no player exists yet.
	 */
	override fun getDuration(): Int {
		return player?.duration ?: 0
	}

	override fun isPlaying(): Boolean {
		return player?.isPlaying ?: false
	}

	/** Stops playback and lets the player go; the next prepare makes a new one. */
	fun release() {
		focusRequest?.let { AudioManagerCompat.abandonAudioFocusRequest(audioFocusHandler.audioManager, it) }
		player?.release()
		// Dropping the reference makes the next prepare build a new player through
		// mediaPlayerProvider.
		player = null
		prepared = false
		onStopped()
	}

	fun pause(message: Message2) {
		// A pause for a message that is not the loaded one, or that has no id, is ignored and
		// leaves current playback running.
		if (message.id == null || message.id != messageId) {
			return
		}
		focusRequest?.let {
			AudioManagerCompat.abandonAudioFocusRequest(
					audioFocusHandler.audioManager,
					it
			)
		}

		player?.pause()
		onPaused(message)
	}

	// Audio Focus state
	private var focusRequest: AudioFocusRequestCompat? = null

	fun prepare(includeAudio: Boolean, message: Message2) {
		val audioAttachment = message.attachment
		Timber.d("Audio file localPath: ${message.attachment.local_path}")
		// A message without an id throws here, before correlationId or the player are touched.
		messageId = message.id!!
		correlationId = message.correlation_id

		val file =
				fileService.getAttachmentFile(audioAttachment,
						"audio.3gpp")

		if (player == null) {
			player = mediaPlayerProvider.create()
		} else {
			player?.reset()
		}

		try {
			player?.apply {
				setOnCompletionListener(AudioCompletionListener(this@MessageAudioPlayer))
				// With no file the source stays unset, so prepare() throws IllegalStateException
				// and the retry path below runs.
				file?.let { setDataSource(it.path) }
				setAudioAttributes(if (includeAudio) {
					AudioAttributes
							.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.build()
				} else {
					AudioAttributes
							.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
							.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
							.build()
				})
				prepare()
				prepared = true
				Timber.d("Audio is set for ${message.id}")
			}
		} catch (e: Exception) {
			Timber.d("Something went wrong. Maybe the filename, re-writing with uuid filename and trying again")
			// Retry with the file renamed to a random UUID name
			val file = File(audioAttachment.local_path)
			var file2: File? = null
			if (file.exists()) {
				file2 = File(context.filesDir.toString() + File.separator + UUID.randomUUID())
				// If the rename fails, file2 is cleared and no second attempt is made.
				val success = file.renameTo(file2)
				if (success) {
					audioAttachment.local_path = file2.absolutePath
					attachmentRepository.update(audioAttachment)
				} else {
					file2 = null
				}
			}

			if (file2 != null) {
				try {
					// MediaPlayer.create returns an already prepared player or null, so prepared
					// mirrors whether it succeeded; this player keeps the default audio attributes
					// rather than the ones chosen above.
					val newPlayer = MediaPlayer.create(mediaPlayerProvider.context, Uri.fromFile(file2))
					player?.release()
					player = newPlayer
					newPlayer?.setOnCompletionListener(AudioCompletionListener(this@MessageAudioPlayer))
					prepared = newPlayer != null
				} catch (ex: Exception) {
					Timber.e("Failed to initialise audio player with file: $file2")
				}
			}
		}
	}

	fun play(includeAudio: Boolean, message: Message2) {
		val f = if (focusRequest != null) {
			focusRequest
		} else {
			val fr = AudioFocusRequestCompat
					.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
					.setAudioAttributes(
							AudioAttributesCompat
									.Builder()
									.setContentType(if (includeAudio) AudioAttributesCompat.CONTENT_TYPE_MUSIC else AudioAttributesCompat.CONTENT_TYPE_SPEECH)
									.setUsage(if (includeAudio) AudioAttributesCompat.USAGE_MEDIA else AudioAttributesCompat.USAGE_VOICE_COMMUNICATION)
									.build()
					)
					.setOnAudioFocusChangeListener(AudioFocusChangeListener())
					.build()

			focusRequest = fr
			fr
		}
		val result = AudioManagerCompat.requestAudioFocus(
				audioFocusHandler.audioManager,
				f!!
		)
		// If focus is refused, the player is not started and onStarted is not called.
		if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player?.start()
			onStarted(message)
		}
	}
}

/*
 * Records voice messages from the microphone into an app-private file and shares that file through
 * a content URI. It also prepares a MediaPlayer for the notification tone, and requests or gives
 * up audio focus for voice communication. All state lives in this single object. startRecording
 * creates the recorder and sets fileName and recording; stopRecording tears the recorder down, so
 * the two are meant to be called in pairs, and getRecordingUri needs fileName to have been set by
 * a start. The focus request built by requestAudioFocus is cached and reused by
 * abandonAudioFocus2, while recording uses its own listener with the older AudioManager focus
 * calls.
 */
package app.audio2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.audio.AudioFocusChangeListener
import app.audio.AudioFocusListener
import app.markers.Marker
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import timber.log.Timber

object AudioHelper
{

    // Created by startRecording and passed to abandonAudioFocus in stopRecording; each recording
    // start replaces it.
    private var audioFocusListener: AudioFocusListener? = null

    // Set true only after the recorder has started; stopRecording sets it back to false on both
    // its success and failure paths.
    @JvmField
    var recording = false

    // Name of the last recording, relative to filesDir. startRecording always sets the same fixed
    // name, so each new recording overwrites the previous file.
    var fileName: String? = null
        private set

    private var mediaRecorder: MediaRecorder? = null

    // Built on the first requestAudioFocus call and then kept, so the same request object can
    // later be abandoned; abandonAudioFocus2 does nothing while it is null.
    private var audioFocusRequest: AudioFocusRequestCompat? = null

    // Resolves fileName against filesDir and turns it into a content URI through FileProvider, so
    // the file can be handed out with a URI grant. The logged size is 0 when the file does not
    // exist.
    fun getRecordingUri(context: Context): Uri {

        val file = File(context.filesDir, fileName)

        // Log the size of the recorded audio file
        Timber.d(String.format(Locale.UK, "Audio file size is %d bytes.", if (file.exists()) file.length() else 0L))

        return FileProvider.getUriForFile(context, "com.cascade.secure.fileprovider", file)
    }

    @Marker
    fun createRingtonePlayer(context: Context): MediaPlayer {

        // Settings URI used as the fallback when no actual default notification tone is
        // configured.
        val defaultRingTone = Settings.System.DEFAULT_NOTIFICATION_URI
        val notificationToneUri = RingtoneManager.getActualDefaultRingtoneUri(
                context, RingtoneManager.TYPE_NOTIFICATION)

        val mMediaPlayer = MediaPlayer()

        try {
            val attributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            mMediaPlayer.setAudioAttributes(attributes)

            // Uses the configured tone, falling back to the system default URI when the lookup
            // returned null.
            val toneUri = when (notificationToneUri == null) {
                true -> {
                    // Check if the notification tone is null and revert to default
                    Timber.w("notificationToneUri was null")
                    defaultRingTone
                }
                false -> {
                    notificationToneUri
                }
            }

            // If the chosen URI can't be opened, the bundled new_message raw resource is used
            // instead, read through its start offset and length inside the package.
            try {
                Timber.d("notificationToneUri was not null, setting data source")
                mMediaPlayer.setDataSource(context, toneUri)
            } catch (e: IOException) {
                // Fall back to the bundled tone if the data source can't be set
                Timber.w("There was problem setting the data source")
                val assetFileDescriptor = context.resources.openRawResourceFd(R.raw.new_message)
                if (assetFileDescriptor != null) {
                    mMediaPlayer.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset, assetFileDescriptor.length)
                    // The descriptor can be closed once setDataSource has returned, since the
                    // player keeps its own reference.
                    assetFileDescriptor.close()
                }
            }

            // prepare is synchronous, so the returned player is ready to start. If an IOException
            // was logged below, the caller still gets the player, but unprepared.
            mMediaPlayer.prepare()

        } catch (e: IOException) {
            Timber.e("Error setting up incoming call MediaPlayer: %s".format(e.message))
        }

        return mMediaPlayer
    }

    @Marker
    fun abandonAudioFocus2(context: Context)
    {
        audioFocusRequest?.let {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioManagerCompat.abandonAudioFocusRequest(am, it)
        }
    }

    @Marker
    fun requestAudioFocus(context: Context)
    {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if(audioFocusRequest == null) {
            // Transient exclusive gain with speech and voice-communication attributes asks other
            // apps to pause rather than duck while focus is held.
            audioFocusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(AudioAttributesCompat.Builder().setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH).setUsage(AudioAttributesCompat.USAGE_VOICE_COMMUNICATION).build())
                    .setOnAudioFocusChangeListener(AudioFocusChangeListener()).build()
        }

        audioFocusRequest?.let {
            val status = AudioManagerCompat.requestAudioFocus(am, it)

            // A denied request is only logged; the caller is not told the outcome.
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Timber.d("Audio focus received")
            } else {
                Timber.d("Audio focus NOT received")
            }
        }
    }

    @Throws(IOException::class)
    fun startRecording(context: Context)
    {

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Take audio focus away from other sounds
        audioFocusListener = AudioFocusListener(AudioManager.AUDIOFOCUS_GAIN)

        // Focus is requested only when another app is playing music. The listener is stored either
        // way, so stopRecording can always pass it to abandonAudioFocus.
        if (am.isMusicActive) {
            // Request audio focus only while music is playing
            am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
        }

        // MediaRecorder requires format, encoder, bitrate and sample rate to be set after
        // setAudioSource and before prepare. Here the result is AAC in a 3GP container at 128 kbps
        // and 44.1 kHz.
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder!!.setAudioEncodingBitRate(128000)
        mediaRecorder!!.setAudioSamplingRate(44100)

        fileName = "temp999007111Audio.3ga"

        val audioFile = File(context.filesDir, fileName)

        // On any failure the half-configured recorder is released and cleared before the exception
        // is rethrown. This way recording stays false and a later start begins from a fresh
        // recorder.
        try {
            FileOutputStream(audioFile).use {
                mediaRecorder!!.setOutputFile(it.fd)
                mediaRecorder!!.prepare()
            }
            mediaRecorder!!.start()
        } catch (e: Exception) {
            mediaRecorder?.release()
            mediaRecorder = null
            throw e
        }
        recording = true
    }

    fun stopRecording(context: Context) {

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Abandon audio focus
        am.abandonAudioFocus(audioFocusListener)

        // When no recorder exists only the focus call above runs, so a repeated stop does nothing
        // more.
        if (mediaRecorder != null) {

            try {
                // stop throws when no valid audio was captured, for example on a stop right after
                // start. The catch path then releases the recorder and deletes the partial file,
                // so no empty message file is left behind.
                mediaRecorder!!.stop()
                recording = false
                mediaRecorder!!.release()
                mediaRecorder = null
            } catch (e: Exception) {
                mediaRecorder?.release()
                mediaRecorder = null
                recording = false

                fileName?.let {
                    val audioFile = File(SaltIMApplication.instance.getApplicationContext().getFilesDir(), fileName)

                    if (audioFile.exists()) {

                        if (audioFile.delete()) {
                            Timber.d("Deleted unused audio message file")
                        } else {
                            Timber.d("Failed to delete unused ")
                        }
                    } else {
                        Timber.w("No unused audio file to delete as it doesn't exist")
                    }
                }
            }
        }
    }
}

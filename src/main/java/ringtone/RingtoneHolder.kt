package ringtone

import android.content.Context
import android.media.AudioManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The audio of a conference: acquireLock takes the communication mode when the conference starts,
 * setRinging switches the speaker (the conference manager's speaker events), release gives both back.
 */
@Singleton
class RingtoneHolder @Inject constructor(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun acquireLock() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    @Suppress("DEPRECATION")
    fun setRinging(speakerOn: Boolean) {
        audioManager.isSpeakerphoneOn = speakerOn
    }

    @Suppress("DEPRECATION")
    fun release() {
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}

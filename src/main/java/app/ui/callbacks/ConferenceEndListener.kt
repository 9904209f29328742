/*
 * Handles confirmation of the end-conference dialog. It stops media playback, gives up audio focus
 * for the conference manager, and posts ConferenceDestroyedEvent on the default EventBus. It then
 * closes the activity.
 */
package app.ui.callbacks

import android.content.DialogInterface
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import calls.events.actions.ConferenceDestroyedEvent
import app.audio2.AudioHelper
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/** Ends the conference when the end-conference dialog is confirmed */
class ConferenceEndListener(private val activity: ConferenceCallActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) = with(activity) {
        MediaPlayerService.stop(activity)
        // The !! throws if no conference manager exists.
        val manager = SaltIMApplication.instance.getConferenceManager()!!
        Timber.d("[CONF-CALL-LOG] Conference Call was destroyed")
        AudioHelper.abandonAudioFocus2(manager)
        // Subscribers on the default bus receive the event before finish() closes the screen.
        EventBus.getDefault().post(ConferenceDestroyedEvent())
        finish()
    }
}

/*
 * Dispatches a dialog button click by its type code, either sending the conversation's pending
 * text or ending a conference call. The target is cast to the activity the type expects, so a
 * mismatched pair throws a ClassCastException.
 */
package app.conversation.listeners

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity

class DialogClickHandler(
    val target: AppCompatActivity,
    val type: Int,
) : DialogInterface.OnClickListener {

    // type 0 targets a conversation activity, any other value a conference call activity
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            // Passes ignoreEmpty so an empty compose field is sent through this path as well.
            0 -> (target as AbstractConversationActivity).sendText(ignoreEmpty = true)
            else -> {
                with(target as ConferenceCallActivity) {
                    // Playback stops first, the conference manager is told the call ended if one
                    // exists, and only then does the activity close.
                    MediaPlayerService.stop(this)
                    SaltIMApplication.instance.getConferenceManager()?.onConferenceTerminated()
                    finish()
                }
            }
        }
    }

}

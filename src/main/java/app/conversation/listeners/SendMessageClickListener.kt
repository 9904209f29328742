/*
 * Sends the current audio recording on click: it stops the recording, passes the recording's URI
 * to onAttachmentSelected, then hides the reply preview.
 */
package app.conversation.listeners

import android.view.View
import app.audio2.AudioHelper
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class SendMessageClickListener(val activity: AbstractConversationActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.stopRecording()
        activity.onAttachmentSelected(AudioHelper.getRecordingUri(activity))
        activity.hideReplyPreview()
    }
}

/*
 * On click, clears the reply state: hides the reply preview, close icon and camera button, then
 * empties the reply field.
 */
package app.conversation.listeners

import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import extensions.hide

class ClearInputClickListener(val activity: AbstractConversationActivity) : View.OnClickListener {
    override fun onClick(pView: View?) {
        activity.hideReplyPreview()
        activity.replyCloseIcon.hide()
        activity.cameraButton.hide()
        activity.replyService.text = null
        val newText = activity.composeText.text
        // Setting the same text again rewrites the field, which fires any TextWatcher attached to
        // it so dependent UI is recomputed.
        activity.composeText.setText(newText)
    }
}

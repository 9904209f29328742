/*
 * Handles a long press on the send control according to the activity's sendMode. Mode 0 confirms
 * before sending a critical message, mode 1 toggles audio recording and sends the finished
 * recording as an attachment, and mode 2 submits an edit. Other modes do nothing, and every press
 * is reported as consumed by returning true.
 */
package app.conversation.listeners

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.audio2.AudioHelper
import helpers.CropHelper
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class MultiselectLongClickListener(val activity: AbstractConversationActivity) :
    View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (activity.sendMode) {
            // asks for confirmation before sending a critical message
            0 -> {
                // During multi-select no dialog is offered; instead a message explains that
                // sending is blocked.
                if (!activity.isSelectionMode) {
                    AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog).apply {
                        this.setTitle(R.string.critical_message_confirm_dialog_title)
                        this.setMessage(R.string.critical_message_confirm_dialog_body)
                        this.setPositiveButton(R.string.send, DialogClickHandler(activity, 0))
                        this.setNegativeButton(
                            R.string.cancel,
                            CancelDialogClickListener()
                        )
                        // Back presses and outside taps do not dismiss the dialog, so closing it
                        // takes one of its two buttons.
                        this.setCancelable(false)
                    }.create().apply {
                        // CaptionDialogColorizer receives the created dialog and runs when the
                        // dialog is shown.
                        this.setOnShowListener(
                            CaptionDialogColorizer(this, activity)
                        )
                    }.show()
                } else {
                    CropHelper.showMessage(
                            activity,
                            R.string.cant_send_message_while_multiselect_enabled
                        )
                }
            }
            1 -> {
                // Uses the same sequence as SendMessageClickListener: stop, attach the recording's
                // URI, then hide the reply preview.
                if (activity.isRecording) {
                    activity.stopRecording()
                    activity.onAttachmentSelected(AudioHelper.getRecordingUri(activity))
                    activity.hideReplyPreview()
                } else {
                    activity.startAudioRecording()
                }
            }
            2 -> activity.submitEdit()
        }
        return true
    }
}

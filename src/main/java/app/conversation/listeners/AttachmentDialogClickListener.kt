/*
 * When any dialog button is pressed, records that the multi-attachment dialog has been shown and
 * opens the multi-file chooser with request code 12.
 */
package app.conversation.listeners

import android.content.DialogInterface
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class AttachmentDialogClickListener(val activity: AbstractConversationActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The flag is set whichever button was pressed, since which is ignored.
        activity.featureConfig.setBoolean("has_been_shown_multi_attachment_dialog", true)
        AttachmentUtils.openFileChooserMultiAttachment(activity, 12)
    }
}

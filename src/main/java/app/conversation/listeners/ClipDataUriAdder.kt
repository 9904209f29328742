/*
 * When a dialog button is clicked, hands the URIs from the first items of a clip to the
 * conversation activity as attachments. A null clip adds nothing, and the clicked button is
 * ignored.
 */
package app.conversation.listeners

import android.content.ClipData
import android.content.DialogInterface
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class ClipDataUriAdder(
    val clipData: ClipData?,
    val activity: AbstractConversationActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        clipData?.also {
            // At most five items are taken from the clip
            for (index in 0 until 5) {
                // A clip with three items yields indices 0 to 2; indices 3 and 4 fail this check
                // and are skipped.
                if (it.itemCount > index) {
                    activity.onAttachmentSelected(it.getItemAt(index).uri)
                }
            }
        }
    }
}

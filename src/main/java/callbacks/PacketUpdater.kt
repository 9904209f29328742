package callbacks

import android.view.View
import androidx.lifecycle.Observer
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import utils.MessageLayoutUtils

/**
 * Shows the message the info screen is about: its row, its packet and correlation ids and its
 * burn delay. Without a stored message (it was burned) the screen closes.
 */
class PacketUpdater(private val activity: MessageInfoActivity) : Observer<Message2?> {
    override fun onChanged(value: Message2?) {
        val message = value ?: run {
            activity.finish()
            return
        }
        activity.conversationAdapter.setMessages(listOf(message))
        activity.messageId.text = "${activity.resourceService.getString(R.string.message_id)}: ${message.packet_id}"
        // A one-to-one message has one row; a group message's rows share the correlation id.
        if (message.isP2PMessage) {
            activity.correlationId.visibility = View.GONE
        } else {
            activity.correlationId.visibility = View.VISIBLE
            activity.correlationId.text =
                "${activity.resourceService.getString(R.string.correlation_id)}: ${message.correlation_id}"
        }
        activity.messageBurnDelay.text = MessageLayoutUtils.formatBurnDelay(activity, message)
        activity.imageMetadataLayout.visibility = View.GONE
    }
}

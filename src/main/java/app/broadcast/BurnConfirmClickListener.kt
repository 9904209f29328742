/*
 * Confirms burning a broadcast message. It marks the message as a "Cancel" entry in the "to_burn"
 * state, saves it, posts a ChatMessageAction on the EventBus and then sends a burn broadcast.
 */
package app.broadcast

import android.content.DialogInterface
import android.view.View
import com.fenvotor.saltim.db.BroadcastMessage
import app.groupsync.GroupChatNetworkUtils
import calls.events.actions.MessageRequests
import org.greenrobot.eventbus.EventBus

class BurnConfirmClickListener(
    private val itemView: View,
    private val message: BroadcastMessage
) : DialogInterface.OnClickListener {

    override fun onClick(p0: DialogInterface?, index: Int) {
        message.type = "Cancel"
        message.state = "to_burn"
        message.update()

        EventBus.getDefault().post(MessageRequests.ChatMessageAction(message))

        GroupChatNetworkUtils.sendBurnBroadcast(message)
    }
}

package app.broadcast

import android.content.DialogInterface
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.db.BroadcastMessage
import app.groupsync.GroupChatNetworkUtils
import calls.events.actions.MessageRequests
import qh.c_2

class BurnConfirmClickListener(
    private val itemView: View,
    private val message: BroadcastMessage
) : DialogInterface.OnClickListener {

    /**
     * The local record is marked to_burn and saved first; then the action is posted and the burn
     * sent to the group.
     */
    override fun onClick(p0: DialogInterface?, index: Int) {
        message.type = itemView.context.getString(R.string.cancel)
        message.state = "to_burn"
        message.update()

        c_2.c().h(MessageRequests.ChatMessageAction(message))

        GroupChatNetworkUtils.getInstance().sendBurnBroadcast(message)
    }
}

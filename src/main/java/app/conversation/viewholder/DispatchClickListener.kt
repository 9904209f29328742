package app.conversation.viewholder

import android.view.View
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.imanage.network.entities.Workspace

class DispatchClickListener(
    private val type: Int,
    private val owner: Any,
    private val payload: Any,
) : View.OnClickListener {
    /**
     * The owner and payload must match the type, otherwise the casts throw ClassCastException.
     */
    override fun onClick(v: View?) {
        // Type 0 forwards a message click to the holder's listener; any other type invokes a workspace callback
        when (type) {
            0 -> (owner as MessageViewHolder).conversationListener.onMessageClicked(payload as Message2)
            else -> (owner as ((Workspace) -> Unit))(payload as Workspace)
        }
    }
}

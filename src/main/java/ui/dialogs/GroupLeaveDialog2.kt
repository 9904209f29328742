/*
 * Offers the actions for a group conversation and carries out the one tapped. The init block
 * inflates the layout and shows only the rows that fit the user's role and the group's state.
 * onClick refuses any action while offline, then either runs an exit task, or burns or deletes the
 * conversation and posts events on the default EventBus. Leave actions hand the dialog itself to
 * their tasks; the burn and delete paths dismiss it directly.
 */
package ui.dialogs

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.attachment.download.GroupExitAndBurnTask
import app.attachment.download.GroupExitTask
import app.attachments2.MessageRepository
import app.burn.BurnManager
import calls.events.actions.BurnRequest
import calls.events.actions.StringHolder
import com.cascade.secure.R
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.receivers.ConnectionReceiver
import org.greenrobot.eventbus.EventBus as EventDispatcher
import timber.log.Timber

/**
 *  Group options dialog (leave or disband, burn, delete); actions are refused while offline
 */
class GroupLeaveDialog2(
    context: FragmentActivity,
    private val conversation: Group2,
    private val burnService: BurnManager,
    private val messageRepository: MessageRepository
) : AlertDialog(context, R.style.CustomAppCompatAlertDialog),
    View.OnClickListener
{
    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.simple_gcoptions_joined_dialog, null)
        setView(layout)

        val leave = layout.findViewById<TextView>(R.id.leave)
        val leaveandburn = layout.findViewById<TextView>(R.id.leave_and_burn)
        val burnanddelete = layout.findViewById<TextView>(R.id.burn_and_delete)
        val justBurn = layout.findViewById<TextView>(R.id.burn)
        val deleteChat = layout.findViewById<TextView>(R.id.deleteChat)

        // Admins of an active group may disband it, joined members may leave it, otherwise only delete is offered
        if (conversation.admin) {
            // A disbanded, removed or unjoined group leaves an admin nothing to disband, so only
            // delete is shown.
            if (conversation.disbanded || conversation.removed || !conversation.joined) {
                deleteChat.visibility = View.VISIBLE
            } else {
                // For an admin the two leave rows are relabelled as disband actions; the same
                // views and click handling serve both cases.
                leave.setText(R.string.just_disband)
                leave.visibility = View.VISIBLE
                leaveandburn.setText(R.string.burn_mine_and_disband)
                leaveandburn.visibility = View.VISIBLE
            }
        } else if (conversation.joined) {
            leave.setText(R.string.just_leave)
            leave.visibility = View.VISIBLE
            leaveandburn.setText(R.string.burn_mine_and_leave)
            leaveandburn.visibility = View.VISIBLE
        } else {
            deleteChat.visibility = View.VISIBLE
        }

        // Every row gets the listener, including burn_and_delete and burn, whose visibility is
        // left as the layout defines it.
        leave.setOnClickListener(this)
        leaveandburn.setOnClickListener(this)
        burnanddelete.setOnClickListener(this)
        justBurn.setOnClickListener(this)
        deleteChat.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // This check covers every option, including the purely local delete.
        if (!ConnectionReceiver.NetworkChecker.isConnected(context)) {
            Toast.makeText(context, R.string.offline_operation_unavailable, Toast.LENGTH_SHORT).show()
            return
        }

        if (view is TextView) {
            Timber.i("GROUP-DISBAND: User has tapped ${view.text}")
        }

        when (view.id) {
            R.id.leave -> {
                // This branch does not dismiss the dialog; the dialog is handed to the task
                // instead, as in the leave_and_burn branch.
                GroupExitTask(this, conversation).execute()
            }

            R.id.leave_and_burn -> {
                GroupExitAndBurnTask(this, conversation, burnService).execute()
            }

            R.id.burn_and_delete -> {
                val jid = conversation.jid

                // With auto-burn enabled, burnConversationAndSync is called instead of
                // burnConversation. In both cases the conversation is deleted straight after.
                if (!burnService.preferenceService.isAutoBurnEnabled()) {
                    burnService.burnConversation(jid, true)
                } else {
                    burnService.burnConversationAndSync(jid, true)
                }

                // delete chat after burn request
                burnService.conversationService.deleteConversation(jid)
                // The same StringHolder event is posted by the deleteChat branch after its delete.
                EventDispatcher.getDefault().post(StringHolder())

                dismiss()

            }

            R.id.burn -> {
                // tell activity to burn this group
                val request = BurnRequest(conversation.jid, 0)
                request.purgeGroup = false
                EventDispatcher.getDefault().post(request)

                dismiss()
            }
            R.id.deleteChat -> {
                // delete current chat
                messageRepository.deleteGroupConversation(conversation.jid)

                EventDispatcher.getDefault().post(StringHolder())
                dismiss()
            }
        }
    }
}

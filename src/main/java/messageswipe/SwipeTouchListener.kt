/*
 * Reacts to touches on a conversation row and, once the touch ends, uses the row's horizontal
 * translation to pick an action. State is shared through the owner. onTouch writes
 * owner.swipeEnded, reads owner.mView's translationX and reaches the messages fragment by casting
 * owner.callback. A right swipe recomputes the unread flag from the message table, refreshes the
 * row and marks the conversation read. A left swipe opens a dialog. It always returns false, so
 * the touch is never consumed here.
 */
package messageswipe

import app.broadcast.ConversationListAdapter
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.db.MessageDao
import ui.dialogs.BurnConversationDialog
import ui.dialogs.GroupLeaveDialog2
import app.invites.MessagesFragment
import app.groupsync.KeyBackupRecipientResolver

/**
 * Acts only when a touch ends. A swipe right past 150 dp changes the conversation's unread flag
 * and marks it read. A swipe left past 150 dp opens the burn dialog, or a group's options dialog for a group.
 */
class SwipeTouchListener(private val owner: SwipeCallback, private val viewHolder: RecyclerView.ViewHolder) : View.OnTouchListener {


    override fun onTouch(view: View?, event: MotionEvent): Boolean {

        // This is set on every event and is true only for UP or CANCEL, so moves in between
        // trigger nothing.
        owner.swipeEnded = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP

        if (owner.swipeEnded) {

            // Translations between -150 dp and 150 dp fall through both branches and do nothing.
            if (owner.mView.translationX >= owner.dpToPx(150)) {
                    //swiped right enough

                val position = viewHolder.bindingAdapterPosition

                // The cast throws if the owner's callback is not a
                // MessagesFragment.SwipeCallbackImpl.
                with((owner.callback as MessagesFragment.SwipeCallbackImpl).fragment) {
                    // The result is null when no row is laid out at that position, and then
                    // nothing happens.
                    val holder = messagesList.findViewHolderForAdapterPosition(position) as ConversationListAdapter.ContactViewHolder?

                    if(holder?.jid != null) {

                        if (KeyBackupRecipientResolver.isGroupJid(holder.jid!!)) {

                            rosterHelper.getGroup(holder.jid)?.apply {
                                val convoUnread = with (viewModel.chatService.messageDao.queryBuilder()) {

                                    where(MessageDao.Properties.Group_jid.eq(holder.jid))
                                    where(MessageDao.Properties.Outgoing.eq(false))
                                    where(MessageDao.Properties.Read_time.isNull)
                                    where(MessageDao.Properties.Group_event.eq(false))

                                    val count = count()

                                    count > 0L
                                }

                                // If any matching message is unread, the flag is cleared.
                                // Otherwise it is flipped. With 3 unread incoming messages, unread
                                // becomes false. With none and unread false, it becomes true.
                                if (convoUnread) {
                                    unread = false
                                } else {
                                    unread = !unread
                                }

                                update()
                            }
                        } else {

                            val contact = contactsManager.getContact(holder.jid)

                            contact?.apply {
                                val convoUnread = with (viewModel.chatService.messageDao.queryBuilder()) {

                                    // A one-to-one conversation matches messages by related JID or
                                    // handle, limited to messages that belong to no group.
                                    whereOr(MessageDao.Properties.Related_jid.eq(holder.jid), MessageDao.Properties.Handle.eq(holder.jid))
                                    where(MessageDao.Properties.Group_jid.isNull)
                                    where(MessageDao.Properties.Outgoing.eq(false))
                                    where(MessageDao.Properties.Read_time.isNull)
                                    where(MessageDao.Properties.Group_event.eq(false))

                                    val count = count()

                                    count > 0L
                                }

                                if (convoUnread) {
                                    unread = false
                                } else {
                                    unread = !unread
                                }

                                update()
                            }
                        }

                        holder.refresh()

                        viewModel.chatService.markConversationRead(holder.jid!!)
                    }
                }

            } else if (owner.mView.translationX <= owner.dpToPx(-150)) {
                    //swiped left enough

                val position = viewHolder.bindingAdapterPosition

                with((owner.callback as MessagesFragment.SwipeCallbackImpl).fragment) {
                    val holder = messagesList.findViewHolderForAdapterPosition(position) as ConversationListAdapter.ContactViewHolder?

                    // A group row offers the group's options (leave, leave and burn, burn, delete).
                    val group = holder?.jid?.let { if (KeyBackupRecipientResolver.isGroupJid(it)) rosterHelper.getGroup(it) else null }
                    // A group JID with no group found in rosterHelper falls through to the burn
                    // dialog.
                    if (group != null) {
                        GroupLeaveDialog2(requireActivity(), group, messageHistory, chatStore).show()
                    } else if(holder?.jid != null) {
                        BurnConversationDialog(activity, holder.jid, context, messageHistory, chatStore, messageStore, contactsManager)
                    }
                }
            }
        }
        
        return false
    }

}

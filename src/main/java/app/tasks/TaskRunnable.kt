package app.tasks

import android.content.Context
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.db.Message2
import lc.RosterRequester
import timber.log.Timber

internal class TaskRunnable(
    private val type: Int,
    private val target: Any?,
    private val payload: Any?
) : Runnable {

    override fun run() {

        // type picks the action: 1 shows a received message, and anything else but 0 requests the
        // roster. target and payload must match that type, or the casts throw ClassCastException.
        when(type) {

            // Type 0 was a lambda of Firebase's OptionalProvider (a package-private class no served version
            // exposes); Firebase runs its own, the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")

            1 -> {
                val context = target as AbstractConversationActivity
                val message = payload as Message2

                if(context.preferences.getBoolean("pop_receive_convo", false)) {
                    try {
                        if(context.mediaPlayer != null) {
                            context.mediaPlayer?.start()
                        } else {
                            Timber.e("Could not play message tone as neither MediaPlayer nor SoundPool was initialised.")
                        }
                    } catch (e: Exception) {
                        Timber.e("Could not play message tone as MediaPlayer in Invalid state")
                    }
                }

                context.conversationAdapter.addMessage(message)
                // A message without read_time gets a read receipt once it is added to the adapter.
                if (message.read_time == null) {
                    context.sendReadReceipt(message)
                }

                // While the user scrolls, a message for the open conversation only raises the
                // unread badge. The list is not refreshed.
                if (context.isScrolling) {
                    val currentJid = context.currentJid

                    // Group messages match the open chat on group_jid. One-to-one messages match
                    // on related_jid.
                    if (message.group_jid == null && currentJid == message.related_jid
                        || message.group_jid != null && message.group_jid == currentJid
                    ) {
                        // Show the 'to new message' 'scroller'
                        context.findViewById<View>(R.id.move_to_new_message).visibility = View.VISIBLE
                        ++context.unreadMessages
                        context.scrollerUnreadCount.text = context.unreadMessages.toString()
                        context.scrollerBadge
                            .visibility = View.VISIBLE
                        context.scrollerUnreadCount.visibility = View.VISIBLE
                    }
                } else {
                    context.refreshConversationList()
                }

            }
            else -> {
                val context = target as Context
                val receiver = payload as ApiAsyncTaskListener
                RosterRequester.requestRoster(context, receiver)
            }
        }
    }
}

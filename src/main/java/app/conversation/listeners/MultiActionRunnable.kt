package app.conversation.listeners

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.activities.ContactInfoActivity

class MultiActionRunnable(
    val target: Any?,
    val type: Int,
) : Runnable {

    // type 0 restores a group conversation draft, 1 shows the contact info progress, any other value notifies about a group
    override fun run() {
        when (type) {
            0 -> {
                with(target as GroupConversationActivity) {
                    var messageText = viewModel.settings.getString(groupJid, "")
                    // Clear the field first so the restored draft does not get appended to text
                    // already there.
                    compose.text?.delete(0, compose.text!!.length)
                    var mentions = emptyList<String>()
                    val members = groupMemberRepository.getMembers(group?.jid)

                    // Replace each "@displayName" in the draft with the member's JID and collect the member JIDs
                    members.forEach { member ->
                        if (messageText.contains("@${member.displayName}")) {
                            messageText = messageText.replace("@${member.displayName}", member.jid)
                        }
                        // Every member's JID is collected, whether or not the draft mentions them.
                        mentions += member.jid
                    }

                    // Example: a member "Ann" with JID "a@x" turns the draft "hi @Ann" into "hi
                    // a@x", which splits into ["hi", "a@x"]. Words split only on spaces, so "a@x,"
                    // with punctuation is not an exact match and stays plain text.
                    val spliced = messageText.split(" ").toMutableList()
                    spliced.forEachIndexed { index, word ->
                        // Mentions are stored as JIDs, so we have to check if the word is in our mentions list
                        if (mentions.contains(word)) {
                            // Replace the mention with its corresponding display name
                            val m = members.single { it.jid == word }
                            val s = SpannableString("@${m.displayName}")
                            // The span covers the "@" plus the name, so "Ann" gives the range 0 to
                            // 4.
                            s.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_1)), 0, m.displayName.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            compose.append(s)
                        } else {
                            // This isn't a mention, pass the text along
                            compose.append(word)
                        }
                        // If there are more parts of the message to process, append a space
                        if (spliced.lastIndex != index) compose.append(" ")
                    }
                    // Put the cursor at the end of the restored text.
                    compose.text?.let { compose.setSelection(it.length) }
                }
            }
            1 -> {
                with(target as ContactInfoActivity) {
                    findViewById<View>(R.id.progress).visibility = View.VISIBLE
                    mediaFeedRecycler.visibility = View.GONE
                }
            }
            else -> {
                (target as Group2?)?.also { BroadcastNotifier.notifyGroupUpdated(it.jid) }
            }
        }
    }

}

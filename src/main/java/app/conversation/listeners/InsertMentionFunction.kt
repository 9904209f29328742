/*
 * Replaces the partial mention typed before the cursor with a colored @name span for the chosen
 * group member, then clears the mention suggestions.
 */
package app.conversation.listeners

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.GroupMember

class InsertMentionFunction(
    val activity: GroupConversationActivity,
    val member: GroupMember
) : () -> Unit {
    override fun invoke() {
        activity.apply {
            compose.apply {
                // The text up to the cursor is saved on the activity; text!! throws if the field
                // has no text.
                activity.previousText = text!!.subSequence(0, selectionEnd).toString()
                val withoutMention: String = activity.previousText.split("@").last()
                // Example: "hi @jo" before the cursor has a last @-segment of "jo", so range 3 to
                // 6, "@jo", is deleted.
                text?.delete(activity.previousText.length - withoutMention.length - 1, activity.previousText.length)
                val mentionName = SpannableString("@${member.displayName}")
                // The span covers the @ plus the name, hence length + 1.
                mentionName.setSpan(
                    ForegroundColorSpan(activity.resources.getColor(R.color.blue_1)),
                    0,
                    member.displayName.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // After the delete, selectionEnd sits where the partial mention began, so the span
                // goes in its place.
                text?.insert(selectionEnd, mentionName)
            }

            viewModel.mentionSuggestions.clear()
        }
    }

}

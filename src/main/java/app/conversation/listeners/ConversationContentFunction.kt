package app.conversation.listeners

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.GroupMember

/**
 * Recomposes a group member entry
 */
class ConversationContentFunction(
    val activity: GroupConversationActivity,
    val member: GroupMember,
    val flags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is ignored. flags with bit 0 set forces this member entry to
        // recompose.
        activity.renderGroupMember(
            member = member,
            composer = composer,
            changed = updateChangedFlags(flags or 1)
        )
    }
}

@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.conversation.listeners

import androidx.compose.runtime.Composable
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
        // A composable lambda is, once compiled, a function of the composer and the changed flags.
        @Suppress("UNCHECKED_CAST")
        val content = (@Composable { activity.GroupMember(member) }) as (Composer, Int) -> Unit
        content(composer, updateChangedFlags(flags or 1))
    }
}

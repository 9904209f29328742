/*
 * Supplies the content of one lazy list row in a group conversation's member list, drawing the
 * member at itemIndex through the activity's GroupMember composable.
 */
package app.conversation.listeners

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.GroupMember

// list item: the member's row followed by a divider
class GroupMemberItemContent(
    private val activity: GroupConversationActivity,
    private val messages: List<GroupMember>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // itemIndex must lie within messages, so the lazy list's item count has to come from this
        // same list or the lookup throws.
        activity.GroupMember(messages[itemIndex])
        Divider(
            color = colorResource(id = R.color.secondary),
            thickness = 1.dp
        )
    }
}

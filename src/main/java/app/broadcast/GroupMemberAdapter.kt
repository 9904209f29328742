/*
 * Shows group members in a RecyclerView using data-bound rows. Each row binding gets the activity
 * callback when it is created and a member when it is bound. The avatar depends on whether the
 * member's jid matches the local user's jid.
 */
package app.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.databinding.GroupMemberItemBinding
import com.fenvotor.saltim.db.GroupMember
import app.xmpp.support.LocalUserIdentity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import java.util.ArrayList

class GroupMemberAdapter(private val listener: GroupInfoActivity.ParticipantAdapterCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A plain property with no notify call, so assigning a new list changes the rows only once the
     * adapter is refreshed.
     */
    var members: List<GroupMember> = ArrayList()

    override fun getItemCount(): Int {
        return members.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as GroupMemberViewHolder
        val groupMember = members[position]

        with(holder.binding) {
            member = groupMember
            if (groupMember.jid != LocalUserIdentity.jid) {
                avatar.showMemberAvatar(groupMember)
            } else {
                avatar.showSelfAvatar()
            }
            // Applies the new member to the views immediately, so a recycled row doesn't briefly
            // show the previous member.
            executePendingBindings()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val binding = GroupMemberItemBinding.inflate(layoutInflater, parent, false).apply {
            callback = listener
        }

        return GroupMemberViewHolder(binding)
    }

}

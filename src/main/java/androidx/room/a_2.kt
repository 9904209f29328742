/*
 * Dispatches UI refreshes by kind. Kind 1 redraws a group conversation: the title, a subtitle of
 * member names and the options menu, then which bar is visible, the chat bar or the disabled bar
 * with a notice text. Kind 2 redraws every row of a message adapter. Any other kind resets a
 * broadcast post's media adapter to the activity's current media Uri. All of this touches views
 * and adapters directly, so run is expected on the UI thread, except for the final postInvalidate,
 * which may be called from any thread.
 */
package androidx.room

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import views.ViewUtils2 as ViewVisibility

class a_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 was a lambda of Room's AutoCloser (a synthetic member no served version exposes); the app
            // never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            1 -> {
                // Refreshes the title, subtitle and composer state of the group conversation
                val activity = target as GroupConversationActivity
                // A null group leaves the composer and banner as they are.
                val group = activity.group
                val titleView: TextView? = activity.findViewById(R.id.titleTextView)
                if (titleView != null) {
                    // With no group, the title shows the group_disbanded string.
                    titleView.text = activity.group?.name ?: activity.getString(R.string.group_disbanded)
                }
                val current = activity.group
                if (current != null) {
                    val members = activity.groupMemberRepository.getMembers(current.jid)
                    // The names are joined with ", ", so members A and B give "A, B". Members who
                    // have left are not filtered out here.
                    activity.setSubtitle2(TextUtils.join(", ", members.map { it.displayName }))
                }
                activity.invalidateOptionsMenu()
                // For a joined group, the chat bar is shown first. The checks below can then swap
                // it for the disabled bar with a reason.
                if (group != null && group.joined) {
                    activity.chatBar?.let { ViewVisibility.show(it) }
                    activity.disabledBar?.let { ViewVisibility.hide(it) }
                    val members = activity.groupMemberRepository.getMembers(group.jid)
                    // A group counts as active only if at least one member has hasLeft false. An
                    // empty list counts as inactive, so two members who have both left lead to
                    // no_members_left.
                    val hasActiveMembers = members.isNotEmpty() && members.any { !it.hasLeft }
                    if (!hasActiveMembers) {
                        val bannerText = activity.noticeBarText
                        // When noticeBarText is null, the bars stay as set above, with the chat
                        // bar shown.
                        if (bannerText != null) {
                            bannerText.text = activity.getString(R.string.no_members_left)
                            activity.disabledBar?.let { ViewVisibility.show(it) }
                            activity.chatBar?.let { ViewVisibility.hide(it) }
                        }
                    } else {
                        // canMessage becomes true at the first member whose contact exists and has
                        // messages capability, and the loop stops there. These members come from
                        // the view model's repository, not from groupMemberRepository.
                        var canMessage = false
                        val currentGroup = activity.group
                        if (currentGroup != null) {
                            val model = activity.viewModel
                            for (member in model.memberRepository.getMembers(currentGroup.jid)) {
                                val contact = model.contactRepository.getContact(member.jid)
                                if (contact != null && contact.hasMessagesCapability()) {
                                    canMessage = true
                                    break
                                }
                            }
                        }
                        if (!canMessage) {
                            val bannerText = activity.noticeBarText
                            if (bannerText != null) {
                                bannerText.text = activity.resources
                                    .getString(R.string.group_does_not_have_message_capability)
                                activity.chatBar?.let { ViewVisibility.hide(it) }
                                activity.disabledBar?.let { ViewVisibility.show(it) }
                            }
                        }
                    }
                } else if (group != null) {
                    // A null disbanded flag counts as false.
                    val disbanded = group.disbanded != null && group.disbanded
                    activity.showNotice(disbanded, group.removed)
                }
                activity.findViewById<View>(android.R.id.content).postInvalidate()
            }
            2 -> (target as FindMessageByIDActivity).conversationAdapter.notifyDataSetChanged()
            else -> {
                val activity = target as NewBroadcastPostActivity
                val adapter = activity.mediaAdapter
                // With no adapter nothing changes. Otherwise mediaUri must be non-null, and the
                // list is cleared so it holds that single Uri.
                if (adapter != null) {
                    val uri = activity.mediaUri!!
                    adapter.resetItems()
                    adapter.uris.add(uri)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}

package chat

import android.view.Menu
import androidx.lifecycle.Lifecycle
import calls.events.actions.ConferenceRoomEvent
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.voip.CallManager
import config.PortalConfig
import org.greenrobot.eventbus.EventBus

/**
 * The group conversation's part of the conversation screen: the group's room jid and messages,
 * @mentions, and group calls.
 */
abstract class BaseChatActivity : AbstractConversationActivity() {

    /** Whether the user is still a member of the group; set before the menu is prepared. */
    var isGroupJoined = false

    /** True while the screen is in front. */
    val visible: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /** The group's jid. */
    abstract fun getRoomJid(): String

    /** The group's messages, oldest first. */
    abstract fun loadMessages(): List<Message2>

    /** The position of the first unread message; null opens at the end. */
    open fun findFirstUnreadIndex(): Int? = null

    override val currentJid: String
        get() = getRoomJid()

    override val messageList: List<Message2>
        get() = loadMessages()

    override val initialScrollPosition: Int?
        get() = findFirstUnreadIndex()

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // A group that was left can't be called.
        if (!isGroupJoined) menu.findItem(R.id.launch_voip_call)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    /** A conference with the group's members. */
    abstract fun startConferenceCall()

    /** A conference is already going on: its screen is shown again. */
    fun startCall() {
        EventBus.getDefault().post(ConferenceRoomEvent(CallManager.getCurrentConferenceRoom()))
    }

    /** Goes to the message at position; highlight marks it in the list. */
    fun scrollToMessage(position: Int, highlight: Boolean) {
        if (position !in 0 until conversationAdapter.itemCount) return
        recyclerView.scrollToPosition(position)
        if (highlight) conversationAdapter.highlightedMessage = conversationAdapter.messages[position]
    }

    /** A member was picked in a message (pos) or the mention button was tapped (onlyTag). */
    open fun onMentionSelected(pos: Int?, onlyTag: Boolean) {}

    /** Mentions the sender of the message at pos in the compose field. */
    fun insertMention(pos: Int) {
        val message = conversationAdapter.messages.getOrNull(pos) ?: return
        val member = groupMemberRepository.findMember(getRoomJid(), message.related_jid) ?: return
        composeText.text?.insert(composeText.selectionEnd.coerceAtLeast(0), "@${member.displayName} ")
    }

    /** Starts a mention at the cursor; the member suggestions follow. */
    fun mentionTag() {
        composeText.text?.insert(composeText.selectionEnd.coerceAtLeast(0), "@")
    }

    /** The custom view of the action bar was tapped. */
    open fun onNoOp() {}

    open fun onNoOp2() {}

    /** Whether the profile uses the alternate branding (its own accent colour and icons). */
    fun isAlternateBranding(): Boolean = PortalConfig.getProfileName() == "ENVESTNET"

    /** Shows the jump-to-newest button while the newest message is out of sight. */
    fun updateMoveToNewVisibility() {
        val atEnd = conversationLayoutManager.findLastVisibleItemPosition() >= conversationAdapter.itemCount - 1
        moveToNewMessage.visibility = if (atEnd || isSelectionMode) android.view.View.GONE else android.view.View.VISIBLE
    }
}

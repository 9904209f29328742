package com.fenvotor.saltim.conversation.viewmodel

import androidx.compose.runtime.mutableStateListOf
import app.attachments.FileService
import app.attachments2.MessageRepository
import app.notification.NotificationService
import app.system.SystemService
import app.velvator.OutgoingVelvatorHandler
import app.xmpp.support.LocalUserIdentity
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.Message2
import permissions.PermissionService
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupMemberRepository
import javax.inject.Inject

/**
 * State of a group conversation: the member suggestions of the @mention being typed, the unread
 * mentions of the user, and what the screen sends through.
 */
class GroupConversationActivityViewModel @Inject constructor(
    permissionService: PermissionService,
    val settings: PreferenceService,
    val messageQueue: OutgoingVelvatorHandler,
    val fileRepository: FileService,
    val memberRepository: GroupMemberRepository,
    val contactRepository: ContactRepository,
    val notificationService: NotificationService,
    val clipboardHelper: SystemService,
    private val messageRepository: MessageRepository,
) : ConversationViewModel(permissionService) {

    /** The members offered for the mention being typed; the screen draws them as they change. */
    val mentionSuggestions = mutableStateListOf<GroupMember>()

    val roomManager = RoomManager(messageRepository)

    fun isCallingEnabled(): Boolean = settings.isCallsEnabled()

    /** Incoming messages of the group that mention the user and are not read yet, oldest first. */
    fun getUnreadMentions(groupJid: String): List<Message2> {
        val myJid = LocalUserIdentity.jid ?: return emptyList()
        return messageRepository.getGroupMessages(groupJid)
            .filter { !it.outgoing && it.read_time == null && it.body?.contains(myJid) == true }
            .onEach { it.unreadMention = true }
    }

    /** The group the user has open: its messages count as read. */
    class RoomManager(private val messageRepository: MessageRepository) {
        fun setActiveRoom(groupJid: String) = messageRepository.markConversationRead(groupJid)
    }
}

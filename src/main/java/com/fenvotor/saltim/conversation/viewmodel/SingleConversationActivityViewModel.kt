package com.fenvotor.saltim.conversation.viewmodel

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.attachments.FileService
import app.velvator.OutgoingVelvatorHandler
import app.xmpp.support.XmppConnectionHolder
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import chat.helpers.JidUtils
import com.fenvotor.saltim.db.Contact
import kotlinx.coroutines.launch
import lastactive.LastActiveRepository
import permissions.PermissionService
import preferences.PreferenceService
import java.util.Timer
import javax.inject.Inject

/**
 * State of a one-to-one conversation: whether the contact is typing (and the timers that end
 * it), the throttle of our own typing notices, and sending files and asking for the contact's last
 * active time.
 */
class SingleConversationActivityViewModel @Inject constructor(
    permissionService: PermissionService,
    val settings: PreferenceService,
    val connectivity: XmppConnectionHolder,
    val messageQueue: OutgoingVelvatorHandler,
    private val fileService: FileService,
    private val lastActiveRepository: LastActiveRepository,
) : ConversationViewModel(permissionService) {

    val eventPoster = EventBusPoster

    /** While true the contact's "typing…" shows. */
    var contactTyping = false

    /** Ends [contactTyping] when no typing notice came for a while. */
    var typingTimer: Timer? = null

    /** While false, our typing notices are not sent (one per throttle window). */
    var canSendTyping = true

    /** Opens the throttle window again. */
    var activeTimer: Timer? = null

    /** Set when the throttle window passed without a new notice. */
    var timedOut = false

    /** Whether a typing notice from [from] is about this conversation with [contactJid]. */
    fun groupRequestMatches(from: String?, contactJid: String?): Boolean =
        from != null && contactJid != null && JidUtils.parseBareJid(from) == JidUtils.parseBareJid(contactJid)

    /** Calls are offered when the server allows them and the contact can take them. */
    fun hasCallsCapability(contact: Contact): Boolean = settings.isCallsEnabled() && contact.hasCallsCapability()

    /** Asks the portal when the contact was last active; the answer comes as a LastActiveEvent. */
    fun requestLastActive(jid: String) {
        viewModelScope.launch { lastActiveRepository.requestLastActive(jid) }
    }

    /** Stores the file encrypted and sends it to jid through [send]. */
    fun sendFile(
        uri: Uri,
        jid: String,
        send: (MessageRequests.SendMessageRequest) -> Unit,
    ): LiveData<FileService.SendResult> = fileService.sendFile(uri, jid, send)
}

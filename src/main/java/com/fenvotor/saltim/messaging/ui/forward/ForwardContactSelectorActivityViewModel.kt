/*
 * Builds and dispatches outgoing forward requests for the forward selector. forwardMessage and
 * broadcastForward each launch one coroutine on the injected appIOScope and load every id. Each
 * loaded item becomes a builder through forwardOf, gets one recipient per builder and goes to
 * sendMessage. sendMessage and notifyForwarded pick the route by preference: the outgoing velvator
 * handler when velvator is enabled, otherwise an event bus post. Missing messages or posts are
 * skipped without any signal to the caller.
 */
package com.fenvotor.saltim.messaging.ui.forward

import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.ViewModel
import com.cascade.secure.R
import com.fenvotor.saltim.attachments.service.AttachmentService
import coroutines.MainScope
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import app.attachments.FileService
import chat.helpers.JidUtils
import app.velvator.OutgoingVelvatorHandler
import app.attachments2.MessageRepository
import org.greenrobot.eventbus.EventBus
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import kotlinx.coroutines.launch
import preferences.PreferenceService
import app.xmpp.support.LocalUserIdentity
import repositories.AttachmentRepository
import repositories.GroupRepository
import resources.ResourceService
import timber.log.Timber

class ForwardContactSelectorActivityViewModel @ViewModelInject constructor(
    private val messageRepository: MessageRepository,
    private val appIOScope: MainScope,
    private val attachmentService: AttachmentService,
    private val eventBusService: EventBusPoster,
    private val resourceService: ResourceService,
    private val groupRepository: GroupRepository,
    private val preferenceService: PreferenceService,
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    jidUtils: JidUtils,
    private val fileService: FileService,
    private val contactSource: AttachmentRepository
) : ViewModel() {

    fun notifyForwarded(to: String, type: Int) {
        Timber.i("Notifying: $to that I've forwarded a message")
        val sendTo = ArrayList<String>().apply { add(to) }
        // The body is a localized notice carrying the local user's alias.
        val body = resourceService.getString(R.string.user_forwarded_message, LocalUserIdentity.alias)
        // Arguments are positional: the recipient list comes first, the body second, and the
        // caller's type last.
        val request = MessageRequests.SendMessageRequest(
            sendTo, body, null, null, null, null, null, null, null, false, null, null, null, null,
            true, "forward", null, false, type
        )

        // velvator-enabled sessions send through the outgoing velvator handler
        if (preferenceService.isVelvatorEnabled()) {
            outgoingVelvatorHandler.send(request)
        } else {
            EventBus.getDefault().post(request)
        }
    }

    /**
     * Builds the request on both paths; without velvator it is posted through eventBusService rather
     * than the default EventBus directly.
     */
    fun sendMessage(messageObject: MessageRequests.SendMessageRequest.SendMessageBuilder) {
        if (!preferenceService.isVelvatorEnabled()) {
            val messageEvent = messageObject.build()
            eventBusService.postEvent(messageEvent)
        } else {
            val messageEvent = messageObject.build()
            outgoingVelvatorHandler.send(messageEvent)
        }
    }

    /**
     * Forwards the messages to each chat in recipients: the same text and the same attachment
     * (already uploaded, so its address and key go along and nothing is uploaded again), marked
     * as forwarded.
     */
    fun forwardMessage(messageIds: List<Long>, recipients: ArrayList<String>) {
        // Returns at once; the loads and sends happen inside the launched coroutine.
        appIOScope.launch {
            for (id in messageIds) {
                // Ids with no stored message are skipped.
                val message = messageRepository.findById(id) ?: continue
                // Messages are the outer loop, so 2 messages to 3 recipients make 6 requests, with
                // the first message going to all three before the second starts.
                for (recipient in recipients) {
                    // A fresh builder per recipient keeps each request addressed to exactly one
                    // chat.
                    sendMessage(forwardOf(message.body, message.attachment).apply { addRecipient(recipient) })
                }
            }
        }
    }

    /**
     * Forwards broadcast posts to each chat in recipients: the headline and description as the
     * text, with the post's attachment, naming the channel and who posted it.
     */
    fun broadcastForward(postIds: LongArray, recipients: ArrayList<String>) {
        appIOScope.launch {
            for (id in postIds) {
                val post = AppDatabase.getBroadcastMessageDao().load(id) ?: continue
                // A headline "Update" with description "Details" gives "Update\nDetails"; a blank
                // or null description gives just "Update", and a null headline leaves only the
                // description.
                val body = listOfNotNull(post.headline, post.description?.takeIf { it.isNotBlank() }).joinToString("\n")
                // Posts without an attachment id are sent as text only.
                val attachment = post.attachment_id?.let { AppDatabase.getAttachmentDao().load(it) }
                for (recipient in recipients) {
                    sendMessage(forwardOf(body, attachment).apply {
                        sender = post.sender
                        senderName = post.sender_name
                        // channelName stays null when the post's group is not in the repository.
                        channelName = groupRepository.getGroup(post.groupJid)?.name
                        addRecipient(recipient)
                    })
                }
            }
        }
    }

    /**
     * Callers still have to add a recipient before building.
     */
    private fun forwardOf(body: String?, attachment: Attachment?) =
        MessageRequests.SendMessageRequest.SendMessageBuilder().apply {
            this.body = body
            forwarded = true
            if (attachment != null) {
                // A missing size is sent as 0.
                attachmentEx = AttachmentEx(null, attachment.key, attachment.url, attachment.mime,
                    attachment.size ?: 0L, null, attachment.display_name)
                localPath = attachment.local_path
                mimeType = attachment.mime
                attachmentName = attachment.display_name
            }
        }
}

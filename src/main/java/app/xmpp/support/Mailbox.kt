/*
 * Sends each incoming XMPP message stanza to one handler, chosen by the first test that matches in
 * a fixed order: error type, burn, chat event, settings, CAP alert, delivery receipt, displayed
 * marker, call log, and last an OLM body. attach registers one synchronous listener, and process
 * logs any exception instead of letting it escape. Chat messages are checked for duplicates and
 * retention, then decrypted with their attachment details, stored as Message2 rows and announced
 * on EventBus. Broadcast alerts are keyed by their CAP identifier, so an update or cancel changes
 * the stored BroadcastMessage row and a new identifier inserts one.
 */
package app.xmpp.support

import android.util.Base64
import app.attachments2.MessageRepository
import app.groupsync.GroupChatNetworkUtils
import app.messaging.MailerService
import app.messaging.MpopService
import app.xmpp.handlers.ChatEventHandler
import app.xmpp.handlers.IncomingBurnHandler
import app.xmpp.handlers.IncomingErrorHandlerDeps
import app.xmpp.handlers.IncomingErrorProcessCoroutine
import app.xmpp.handlers.IncomingGroupUpdateHandler
import app.xmpp.handlers.SettingsSyncHandler
import app.xmpp.utils.MessageUtils
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import calls.events.actions.UnreadCountEvent
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.olm.service.OlmService
import extensions.BurnExtension
import extensions.CallLogExtension
import extensions.ChatEventExtension
import extensions.ComposedTimeExtension
import extensions.GroupExtension
import extensions.SettingsEvent
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.json.JSONException
import com.fenvotor.saltim.api.service.DeliveryNotifierService
import repositories.AttachmentRepository
import repositories.CallRecordRepository
import timber.log.Timber
import androidx.room.k_2
import broadcast.BroadcastMessageService.Companion.severityName
import broadcast.BroadcastTask
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import org.json.JSONObject
import java.security.GeneralSecurityException
import java.util.Date
import java.util.UUID
import javax.inject.Inject

/**
 * Receives the messages of the XMPP connection, in order, and hands each to what it is: an error (the
 * session with its sender is dropped and a message resent), a burn, a group or settings event, a receipt,
 * a call log from another of the user's devices, or an OLM-encrypted chat message, which is decrypted,
 * stored unread and announced (MessageRequests.NamedAction, then ConversationRead for a one-to-one or
 * group message, and UnreadCountEvent).
 */
class Mailbox @Inject constructor(
    private val olmService: OlmService,
    private val messageRepository: MessageRepository,
    private val attachmentRepository: AttachmentRepository,
    private val callRecordRepository: CallRecordRepository,
    private val mpopService: MpopService,
    private val retentionPolicy: RetentionPolicy2,
    private val burnHandler: IncomingBurnHandler,
    private val groupUpdateHandler: IncomingGroupUpdateHandler,
    private val chatEventHandler: ChatEventHandler,
    private val settingsSyncHandler: SettingsSyncHandler,
    private val errorHandlerDeps: IncomingErrorHandlerDeps,
    private val deliveryNotifierService: DeliveryNotifierService
) {

    /**
     * The same namespace AlertData.toXml writes; process and receiveBroadcast both match the alert
     * element against it.
     */
    private companion object {
        /** The namespace of a broadcast's alert (CAP 1.2). */
        const val CAP = "urn:oasis:names:tc:emergency:cap1.2"
    }

    /**
     * The cast holds because attach registers this listener only with the MESSAGE type filter;
     * keeping it in one field lets attach remove it by identity.
     */
    private val listener = StanzaListener { stanza -> process(stanza as Message) }

    /** Starts receiving the connection's messages. */
    fun attach(connection: XMPPConnection) {
        // onAuthenticated calls attach on every authentication, and removing first means repeated
        // attaches to one connection leave a single registration.
        connection.removeSyncStanzaListener(listener)
        connection.addSyncStanzaListener(listener, StanzaTypeFilter.MESSAGE)
    }

    /**
     * Only the first matching branch runs, so order decides: an error-typed stanza never reaches
     * the extension tests, and a stanza with both a receipt and an OLM body is handled only as a
     * receipt.
     */
    fun process(message: Message) {
        try {
            when {
                message.type == Message.Type.error -> {
                    val sender = MessageUtils.getSenderJid(message)
                    Timber.w("[MSG-TRACK][%s] error from %s: %s", message.stanzaId, sender, message.error)
                    // The listener returns at once while the error handling runs on its own
                    // thread.
                    Thread({ IncomingErrorProcessCoroutine(errorHandlerDeps, sender).run() }, "incoming-error").start()
                }
                message.hasExtension(BurnExtension.ELEMENT, BurnExtension.NAMESPACE) -> burnHandler.process(message)
                message.hasExtension(ChatEventExtension.ELEMENT, ChatEventExtension.NAMESPACE) -> {
                    // The portal changed a group of this user's: the group sync brings the stored groups up to date.
                    GroupChatNetworkUtils.GroupListTask().execute()
                    chatEventHandler.handleChatEvent(message)
                }
                message.hasExtension(SettingsEvent.NAMESPACE) -> settingsSyncHandler.handleEvent(message)
                // Alerts are recognised before the receipt and OLM tests, so a broadcast post
                // never reaches receiveChat.
                message.hasExtension("alert", CAP) -> receiveBroadcast(message)
                message.hasExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) ->
                    markOutgoing(message.getExtension<DeliveryReceipt>(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE).id, false)
                message.hasExtension(MailerService.DISPLAYED, MailerService.CHAT_MARKERS) ->
                    markOutgoing((message.getExtensionElement(MailerService.DISPLAYED, MailerService.CHAT_MARKERS)
                        as? StandardExtensionElement)?.getAttributeValue("id"), true)
                message.hasExtension(CallLogExtension.ELEMENT, CallLogExtension.NAMESPACE) ->
                    storeCallLog(message.getExtension<CallLogExtension>(CallLogExtension.ELEMENT, CallLogExtension.NAMESPACE))
                // Reached only when no extension branch matched; a body isOlmMessage rejects is
                // logged at verbose level and dropped.
                AccountVerifier.isOlmMessage(message.body) -> receiveChat(message)
                else -> Timber.v("[MSG-TRACK][%s] nothing to do with this message", message.stanzaId)
            }
        } catch (e: Exception) {
            // One failing stanza is logged and skipped; it is not retried.
            Timber.e(e, "[MSG-TRACK][%s] failed to handle a message", message.stanzaId)
        }
    }

    private fun receiveChat(message: Message) {
        val sender = MessageUtils.getSenderJid(message)
        val packetId = message.stanzaId
        // A stored incoming row with this packet id means a redelivery. An outgoing row with the
        // same id does not stop processing, and a null packet id skips the check and gets a new id
        // below.
        if (packetId != null && messageRepository.findByPacketId(packetId)?.outgoing == false) {
            Timber.i("[MSG-TRACK][%s] already received", packetId)
            return
        }
        // Checked before decrypting, so a dropped message is never decrypted and nothing is
        // stored.
        if (retentionPolicy.isDelayedBeyondRetention(message)) {
            Timber.i("[MSG-TRACK][%s] older than the retention period, dropped", packetId)
            return
        }
        // On null nothing is stored, no attachment is read and no delivery notice goes out.
        val text = olmService.decrypt(sender, message.body)
        if (text == null) {
            Timber.e("[MSG-TRACK][%s] could not decrypt the message from %s", packetId, sender)
            return
        }
        // Decrypted after the body, in the order the sender encrypted them.
        val attachment = message.getExtension<AttachmentEx>(AttachmentEx.ELEMENT, AttachmentEx.NAMESPACE)
            ?.let { storeAttachment(sender, it) }

        // A message with a count extension goes to groupUpdateHandler and no Message2 row is
        // written, though its attachment has already been stored.
        if (MessageUtils.getCountExtension(message) != null) {
            groupUpdateHandler.process(message)
            return
        }

        val group = message.getExtension<GroupExtension>(GroupExtension.ELEMENT, GroupExtension.NAMESPACE)
        val forwardedTo = MessageUtils.getForwardedExtension(message)?.senderJid
        // A forwarded message whose sender is one of the user's own jids is a copy of something
        // this user sent: with sender in getJids and forwardedTo "bob@x", the row is outgoing and
        // filed under bob@x.
        val ownCopy = forwardedTo != null && mpopService.getJids().contains(sender)
        val now = Date()
        // A delay stamp keeps the original send time for created_time, and sent_time of incoming
        // rows; delivered_time is always now.
        val received = MessageUtils.getDelayInformation(message)?.stamp ?: now
        val row = Message2().apply {
            packet_id = packetId ?: Message2.getNewPacketId()
            // Without a group correlation id a random UUID is used, so one-to-one rows never share
            // one.
            correlation_id = group?.correlationId ?: UUID.randomUUID().toString()
            body = text
            related_jid = if (ownCopy) forwardedTo else sender
            handle = if (ownCopy) forwardedTo else sender
            group_jid = group?.groupId
            outgoing = ownCopy
            created_time = received
            composed_time = message.getExtension<ComposedTimeExtension>(ComposedTimeExtension.ELEMENT,
                ComposedTimeExtension.NAMESPACE)?.time ?: received
            sent_time = if (ownCopy) now else received
            if (!ownCopy) delivered_time = now
            attachment_id = attachment?.id
        }
        messageRepository.messageDao.insert(row)
        Timber.i("[MSG-TRACK][%s] stored a message from %s", row.packet_id, sender)
        // Only messages from others get a delivery notice.
        if (!ownCopy) deliveryNotifierService.notifyMessageDelivered(row.packet_id)

        // Names the group for a group message, else the counterpart jid.
        EventBusPoster.postEvent(MessageRequests.NamedAction(row.group_jid ?: row.related_jid, row.packet_id))
        // Group own copy posts IncomingEvent, group message from others posts ConversationRead,
        // one-to-one from others posts ConversationRead, and a one-to-one own copy gets only
        // NamedAction and UnreadCountEvent.
        if (row.group_jid != null) {
            EventBusPoster.postEvent(if (ownCopy) MessageRequests.IncomingEvent(row) else MessageRequests.ConversationRead(row))
        } else if (!ownCopy) {
            EventBusPoster.postEvent(MessageRequests.ConversationRead(row))
        }
        EventBusPoster.postEvent(UnreadCountEvent())
    }

    private fun storeAttachment(sender: String, attachmentEx: AttachmentEx): Attachment? {
        // The details are decrypted with the sender's OLM session like the body; a null result
        // leaves the message stored with no attachment_id.
        val json = olmService.decrypt(sender, attachmentEx.jsonString) ?: return null
        return try {
            val details = AttachmentEx.fromJson(json)
            // The local path stays null as nothing is downloaded yet; the thumbnail arrives base64
            // and is stored as bytes.
            val attachment = Attachment(null, details.url, details.key, details.mime, details.size, null,
                details.filename, details.thumbnail?.let { Base64.decode(it, Base64.DEFAULT) })
            attachmentRepository.save(attachment)
            attachment
        } catch (e: JSONException) {
            Timber.e("[MSG-TRACK] unreadable attachment details: %s", e.toString())
            null
        }
    }

    /** A receipt for a message we sent: read (else delivered) from now. */
    private fun markOutgoing(packetId: String?, read: Boolean) {
        // A displayed marker that is not a StandardExtensionElement or has no id attribute arrives
        // here as null and is ignored.
        if (packetId == null) return
        // Only our outgoing rows are changed; an id that matches only an incoming row is ignored.
        val rows = messageRepository.findByPacketIds(listOf(packetId)).filter { it.outgoing }
        if (rows.isEmpty()) return
        val now = Date()
        rows.forEach {
            // Each time is set once, so a repeated receipt moves nothing; a displayed marker also
            // fills delivered_time when no delivery receipt came.
            if (it.delivered_time == null) it.delivered_time = now
            if (read && it.read_time == null) it.read_time = now
        }
        messageRepository.updateAll(*rows.toTypedArray())
        // One NamedAction per updated row, so each conversation showing it refreshes.
        rows.forEach { EventBusPoster.postEvent(MessageRequests.NamedAction(it.group_jid ?: it.related_jid, it.packet_id)) }
    }

    /**
     * A channel post the portal relayed (a CAP alert, its attachment details encrypted with the channel's key):
     * a new one is stored and marked delivered, an update or cancel changes the stored post with its identifier.
     */
    private fun receiveBroadcast(message: Message) {
        val alert = message.getExtensionElement("alert", CAP) as StandardExtensionElement
        val info = alert.getFirstElement("info")
        // identifier and restriction are both required; without either the alert is dropped with
        // nothing stored.
        val id = alert.getFirstElement("identifier")?.text ?: return
        val channel = alert.getFirstElement("restriction")?.text ?: return
        val dao = AppDatabase.getBroadcastMessageDao()
        // The CAP identifier is the stored correlation id, and a new post uses it as its packet id
        // too, which is how an update or cancel finds the post it changes.
        val stored = dao.queryBuilder().where(BroadcastMessageDao.Properties.CorrelationId.eq(id)).limit(1).unique()
        val post = stored ?: BroadcastMessage().apply {
            packetId = id; correlationId = id; groupJid = channel; outgoing = false; createdAt = Date()
        }
        // msgType is overwritten on every alert and may become null, while a missing sender keeps
        // the stored one.
        post.type = alert.getFirstElement("msgType")?.text
        post.sender = alert.getFirstElement("sender")?.text ?: post.sender
        // A cancel has no info block, so it keeps the stored headline, description, event name and
        // severity.
        if (info != null) {
            post.headline = info.getFirstElement("headline")?.text
            post.description = info.getFirstElement("description")?.text ?: ""
            post.sender_name = info.getFirstElement("event")?.text
            // The first index in 0..2 whose severityName equals the text wins; a missing or
            // unknown severity gives 0.
            post.severity = (0..2).firstOrNull { it.severityName() == info.getFirstElement("severity")?.text } ?: 0
        }
        // The attachment id changes only when the details decrypt and parse.
        message.getExtension<AttachmentEx>(AttachmentEx.ELEMENT, AttachmentEx.NAMESPACE)
            ?.let { storeChannelAttachment(channel, it) }?.let { post.attachment_id = it.id }
        if (stored == null) dao.insert(post) else dao.update(post)
        Timber.i("[BROADCAST] %s post %s in %s", post.type, id, channel)
        // A channel with no stored group starts BroadcastTask on a thread of its own.
        if (SaltIMApplication.instance.groupRepository.getGroup(channel) == null) Thread(BroadcastTask(channel, 0), "channel-info").start()
        // Only the first arrival of a post starts this thread; updates and cancels of a stored
        // post do not.
        if (stored == null) Thread(k_2(post, "delivered", 2, JSONObject()), "broadcast-delivered").start()
        // The match ignores case, so CAP "Cancel" posts ChatMessageAction, while Alert, Update or
        // a null type post ChatReactAction.
        EventBusPoster.postEvent(if (post.type.equals("cancel", true)) MessageRequests.ChatMessageAction(post) else MessageRequests.ChatReactAction(post))
    }

    private fun storeChannelAttachment(channel: String, attachmentEx: AttachmentEx): Attachment? = try {
        // Channel attachment details are encrypted with the channel's key, not an OLM session; a
        // GeneralSecurityException means that key does not open them.
        val details = AttachmentEx.fromJson(String(ChannelKeyManager.decrypt(channel, attachmentEx.jsonString), Charsets.UTF_8))
        Attachment(null, details.url, details.key, details.mime, details.size, null, details.filename,
            details.thumbnail?.let { Base64.decode(it, Base64.DEFAULT) }).also { attachmentRepository.save(it) }
    } catch (e: GeneralSecurityException) {
        Timber.e("[BROADCAST] attachment details the channel's key doesn't open: %s", e.toString())
        null
    } catch (e: JSONException) {
        Timber.e("[BROADCAST] unreadable attachment details: %s", e.toString())
        null
    }

    /** A call another of the user's devices had, into the call log. */
    private fun storeCallLog(log: CallLogExtension?) {
        if (log == null) return
        // A missing start is now and a missing end is the start, giving duration 0; start 10:00:00
        // and end 10:05:00 give 300000 ms.
        val start = log.startTime ?: Date()
        val end = log.endTime ?: start
        // The inviter is the counterpart, else the first participant, and the shown name falls
        // back to that jid.
        val jid = log.inviterJid ?: log.participantJids.firstOrNull()
        callRecordRepository.dao.insert(CallRecord(null, log.callId ?: log.roomName, jid,
            log.participantNames.firstOrNull() ?: jid, start, end.time - start.time, log.isHost, false, log.isConference))
    }

}

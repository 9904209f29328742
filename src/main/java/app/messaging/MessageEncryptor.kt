package app.messaging

import androidx.compose.runtime.internal.StabilityInferred
import app.attachments2.MessageRepository
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import extensions.ComposedTimeExtension
import extensions.GroupExtension
import extensions.OlmSessionIdExtension
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import olmutils.serialize
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

/**
 * Builds OLM-encrypted copies of outgoing chat messages. The shared lock lets only one encryption
 * run at a time.
 */
@StabilityInferred(parameters = 0)
class MessageEncryptor(
    val keyRequester: MessageRepository,
    val sessionRepository: OlmSessionRecordRepository,
    val networkUtils: OlmNetworkUtils
) {

    val lock = ReentrantLock()

    /**
     * Returns null when the recipient has no session, after a one-time key has been requested.
     * message.to must not be null.
     */
    fun encryptMessage(message: Message, outgoingStanzaId: String, correlationKey: String?): Message? =
        lock.withLock {
            val session = sessionRepository.getSessionByJid(message.to!!.toString())
            if (session == null) {
                // No OLM session yet: ask for a one-time key and send nothing for now
                Timber.w("[MSG-TRACK] No session found for: ${message.to}. Requesting OTK")
                keyRequester.onSessionMissing(message.to!!)
                networkUtils.getOneTimeKeyForJid(message.to.toString(), message.stanzaId)
                return@withLock null
            }

            Timber.i("[MSG-TRACK] Found session for ${message.to}, attempting encryption...")
            Timber.i("[MSG-TRACK] OLM session identifier: ${session.sessionIdentifier()}")

            // The copy starts with only the recipient and the chat type, so original fields reach
            // it only where they are copied below.
            val copy = Message(message.to, Message.Type.chat)

            val encryptedBytes = sessionRepository.encrypt(session, message.body).serialize()
            copy.body = String(encryptedBytes)

            copy.stanzaId = outgoingStanzaId

            // Added after the stanza id is set, so the extension carries the outgoing id rather
            // than the original one.
            copy.addExtension(OlmSessionIdExtension(session.sessionIdentifier(), copy.stanzaId))

            val attachmentExtension = message.getExtension(
                "attachment-ex",
                "urn:xmpp:saltspace"
            ) as AttachmentEx?

            if (attachmentExtension != null) {
                // The attachment JSON is encrypted with the same session as the body.
                val attachmentBytes = sessionRepository.encrypt(
                    session,
                    attachmentExtension.jsonString
                ).serialize()
                attachmentExtension.jsonString = String(attachmentBytes)
                copy.addExtension(attachmentExtension)
                Timber.i("[MSG-TRACK]Added Attachment OLM")
            }

            if (correlationKey != null) {
                val msg = findMessageByPacketId(message.stanzaId)
                if (msg == null)
                    Timber.i("Failed to find message with packetId: ${message.stanzaId}")
                else
                    copy.addExtension(GroupExtension(correlationKey, msg.correlation_id))
            }

            // Removing first keeps one extension per element name and namespace on the copy. Smack 4.4
            // keeps the body as an extension too: the plain one must not replace the encrypted one.
            message.extensions.filter { it !is Message.Body }.forEach {
                copy.removeExtension(it.elementName, it.namespace)
                copy.addExtension(it)
            }

            // Looked up by the original stanza id. No composed time is added when no stored
            // message matches.
            findMessageByPacketId(message.stanzaId)?.apply {
                copy.addExtension(ComposedTimeExtension(composed_time))
            }

            // Smack 4.4 refuses a null thread, so only a set one is copied.
            message.thread?.let { copy.thread = it }
            return@withLock copy
        }

    /**
     * Encrypts text (an attachment's JSON) with the OLM session for the jid key, as an OLM body; null when
     * there is no session with it.
     */
    fun encryptJson(json: String, key: String): String? = lock.withLock {
        val session = sessionRepository.getSessionByJid(key) ?: return@withLock null
        String(sessionRepository.encrypt(session, json).serialize())
    }

    companion object {
        @JvmStatic
        fun findMessageByPacketId(packetId: String): Message2? {
            val query = AppDatabase.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Packet_id.eq(packetId)).list()
            return query.firstOrNull()
        }
    }
}

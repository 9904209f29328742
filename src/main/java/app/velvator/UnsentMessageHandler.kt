package app.velvator

import app.attachments2.MessageRepository
import app.db.stanza.UnsentStanzaRepository
import app.messaging.MailerService
import preferences.PreferenceService
import app.xmpp.support.RetentionPolicy2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.UnsentStanza
import coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.greendao.query.WhereCondition
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils
import timber.log.Timber

class UnsentMessageHandler(
    private val appIOScope: MainScope,
    private val mailerService: MailerService,
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    private val preferenceService: PreferenceService,
    retentionPolicy: RetentionPolicy2,
    private val unsentStanzaDao: UnsentStanzaRepository,
    private val messageRepository: MessageRepository
) {
    fun checkForUnsentMessages(
        onComplete:()-> Unit
    ) {
        // Runs inside appIOScope, so onComplete is called from this coroutine after all resends,
        // not on the caller's thread.
        appIOScope.launch {
            // Wait before checking for unsent stanzas
            delay(5000L)

            // Add unsent messages to an array
            var unsentMessagePacketIds: MutableList<String> = ArrayList<String>()

            for (unsentStanza:UnsentStanza in unsentStanzaDao.getAllValidUnsentStanzas()) {
                // Prevent OLM message from being resent because it needs to be rebuilt when it is sent
                if (!unsentStanza.stanza_xml.contains("?OLM")) {
                    try {
                        // A stanza that is not a Message throws on this cast and is caught below.
                        val m = PacketParserUtils.parseStanza(unsentStanza.stanza_xml) as Message
                        val packetId: String = m.getStanzaId()

                        // Add packet id to the list
                        unsentMessagePacketIds.add(packetId)

                        // Resend the message to the server as it may have not been receipted
                        mailerService.sendMessage(m)
                    } catch (e: Exception) {
                        // One unreadable stanza is skipped, adds no packet id, and does not stop
                        // the rest.
                        Timber.e("Failed to parse saved unsent stanza: $e")
                    }
                }
            }


            // Add unsent messages from database to an array
            val unsentMessages: MutableList<Message2 > =
                messageRepository.findByPacketIds(unsentMessagePacketIds)
            val dbMessagesToResend: MutableList<Message2> = ArrayList<Message2>()

            // Defaults to -1 when the setting is absent; isWithinDropTtl decides how that is
            // treated.
            val messageDropTTL: Int = preferenceService.getInt("message_drop_ttl", -1)

            for (message in unsentMessages) {
                if(messageRepository.isWithinDropTtl(message, messageDropTTL )) {
                    dbMessagesToResend.add(message)
                } else {
                    Timber.i("UNSENT MESSAGE HANDLER - Message is older than server drop TTL, not resending. Packet ID: %s", message.packet_id)
                }
            }

            // Requeue those messages for sending
            if (!dbMessagesToResend.isEmpty()) {
                // Only the messages that passed the drop TTL check are requeued.
                messageRepository.requeueMessages(dbMessagesToResend)
            }

            // See if any outgoing messages among the packet ids have an edited time
            var query = messageRepository.messageDao.queryBuilder()
                .where(MessageDao.Properties.Outgoing.`eq`(true))
                .where(
                    MessageDao.Properties.Packet_id.`in`(
                        *unsentMessagePacketIds.toTypedArray()
                    )
                )
                .where(MessageDao.Properties.EditedTime.isNotNull())

            // whose LatestEditSentTime is not set or differs from the EditedTime
            .whereOr(
                MessageDao.Properties.LatestEditSentTime.isNull(),
                // Column against column: greenDAO properties compare with values only.
                WhereCondition.StringCondition("T.\"LATEST_EDIT_SENT_TIME\" <> T.\"EDITED_TIME\"")
            ).build()
            // Edited outgoing messages whose latest edit was not sent are added after the TTL
            // filter. They are resent whatever their age, and a message may end up in the list
            // twice.
            val list:MutableList<Message2> = query.list()

            for (message:Message2 in list) {
                dbMessagesToResend.add(message)
            }

            // Resend all collected messages
            outgoingVelvatorHandler.sendMessages(dbMessagesToResend)

            // Called even when nothing was found to resend.
            onComplete()
        }
    }
}

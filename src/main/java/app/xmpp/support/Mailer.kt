package app.xmpp.support

import app.attachments2.MessageRepository
import app.messaging.MpopService
import app.velvator.OutgoingVelvatorHandler
import calls.events.actions.CallEndedEvent
import chat.helpers.JidUtils
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import events.PreKeyRequestFailed
import events.ResendPreKeyRequest
import extensions.CallLogExtension
import mpop.MpopSender
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import repositories.CallRecordRepository
import timber.log.Timber
import java.util.Date
import java.util.HashSet
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject

/**
 * The application's mailer, on the EventBus for the whole run: it keeps the attachment uploads in
 * progress, waits for the one-time keys a peer had none of (subscribing to the peer's PubSub node and sending
 * again once the peer announces new keys), and syncs the log of a finished call to the user's other devices.
 * It holds the subscribers that turn send and read requests into stanzas; the connection manager registers them.
 */
class Mailer @Inject constructor(
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    private val messageRepository: MessageRepository,
    private val connectionHolder: XmppConnectionHolder,
    private val preKeyManager: OlmPreKeyManager,
    private val mpopSender: MpopSender,
    private val callRecordRepository: CallRecordRepository,
    val connectionSubscriber: ConnectionSubscriber,
    val readReceiptSubscriber: ReadReceiptSubscriber
) {

    val uploadLock: ReentrantLock
        get() = outgoingVelvatorHandler.uploadLock

    val uploadingCorrelationIds: HashSet<String>
        get() = outgoingVelvatorHandler.uploadingCorrelationIds

    /** The portal had no one-time key of jid: wait for jid's announcement of new keys. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: PreKeyRequestFailed) {
        Timber.i("[OLM] no one-time key of %s, waiting for new keys", event.jid)
        preKeyManager.subscribeToPubSubNode(event.jid, connectionHolder.connection)
    }

    /** jid (a node jid, "alice_at_example.org@host") announced new keys: its unsent messages go out again. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: ResendPreKeyRequest) {
        val jid = JidUtils.decodeJid(event.jid.substringBeforeLast("@"))
        outgoingVelvatorHandler.sendMessages(messageRepository.getUnsentMessages(jid))
    }

    /** A call ended: with MPOP on, the user's other devices get its log entry. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallEvent(event: CallEndedEvent) {
        val jids = mpopSender.mpopService.getJids()
        if (jids.isEmpty()) return
        val call = callRecordRepository.dao.queryBuilder().orderDesc(CallDao.Properties.Date).limit(1).unique() ?: return
        val start = call.date ?: Date()
        for (jid in jids) {
            val message = Message(JidCreate.from(jid), Message.Type.chat)
            message.addExtension(CallLogExtension(null, call.call_id, call.outgoing, start,
                Date(start.time + call.duration), call.conference, if (call.outgoing) null else call.contact_jid,
                listOfNotNull(call.name), listOfNotNull(call.contact_jid)))
            mpopSender.sendMessage(message)
        }
    }
}

package app.attachments2

import app.chats.ChatInfo
import chat.helpers.JidUtils
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.AttachmentDao
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import org.greenrobot.greendao.query.QueryBuilder
import repositories.ContactRepository
import repositories.GroupRepository
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The stored chat messages: one-to-one conversations (no group jid; the peer is the related jid or
 * the handle), group conversations (by group jid), receipts per recipient row, burning and the
 * queue of messages not yet sent.
 */
class MessageRepository @Inject constructor(
    val messageDao: MessageDao,
    private val attachmentDao: AttachmentDao,
    private val broadcastMessageDao: BroadcastMessageDao,
    val groupStore: GroupRepository,
    val contactRepository: ContactRepository
) {

    /** Conversation order: composed time, else created time, then insertion order. */
    private val conversationOrder =
        "CASE WHEN T.\"COMPOSED_TIME\" IS NULL THEN T.\"CREATED_TIME\" ELSE T.\"COMPOSED_TIME\" END ASC, T.\"_id\" ASC"

    private fun query(): QueryBuilder<Message2> = messageDao.queryBuilder()

    /** The one-to-one messages exchanged with any of the jids, in conversation order. */
    private fun p2pMessages(jids: Collection<String>): List<Message2> =
        if (jids.isEmpty()) emptyList() else query()
            .whereOr(MessageDao.Properties.Related_jid.`in`(jids), MessageDao.Properties.Handle.`in`(jids))
            .where(MessageDao.Properties.Group_jid.isNull)
            .orderRaw(conversationOrder)
            .list()

    /** The contact's jids when jid belongs to a stored contact, else jid alone. */
    private fun conversationJids(jid: String): List<String> =
        contactRepository.getContact(jid)?.allJids() ?: listOf(jid)

    /** The messages of the one-to-one conversation with jid, in conversation order. */
    fun messagesFor(jid: String): List<Message2> = p2pMessages(listOf(jid))

    /** The messages of a group, in conversation order. */
    fun getGroupMessages(groupJid: String?): List<Message2> =
        if (groupJid == null) emptyList() else query()
            .where(MessageDao.Properties.Group_jid.eq(groupJid))
            .orderRaw(conversationOrder)
            .list()

    fun findById(id: Long): Message2? = messageDao.load(id)

    fun findByPacketId(packetId: String?): Message2? =
        if (packetId == null) null else query()
            .where(MessageDao.Properties.Packet_id.eq(packetId))
            .limit(1)
            .unique()

    fun findByPacketIds(packetIds: List<String>): MutableList<Message2> =
        if (packetIds.isEmpty()) ArrayList() else query()
            .where(MessageDao.Properties.Packet_id.`in`(packetIds))
            .orderRaw(conversationOrder)
            .list()

    /** Every row of a message: an outgoing group message has one per recipient. */
    fun getMessagesByCorrelationId(correlationId: String?): List<Message2> =
        if (correlationId == null) emptyList() else query()
            .where(MessageDao.Properties.Correlation_id.eq(correlationId))
            .orderAsc(MessageDao.Properties.Id)
            .list()

    fun getMessageByCorrelationId(correlationId: String?): Message2? =
        getMessagesByCorrelationId(correlationId).firstOrNull()

    /** The replies to a message, in conversation order. */
    fun getAllMessagesByThreadId(threadId: String?): List<Message2> =
        if (threadId == null) emptyList() else query()
            .where(MessageDao.Properties.ThreadId.eq(threadId))
            .orderRaw(conversationOrder)
            .list()

    fun getGroup(groupJid: String?): Group2? = groupStore.getGroup(groupJid)

    /** Marks the unread incoming messages of the group with jid, else of the one-to-one conversation, read now. */
    fun markConversationRead(jid: String) {
        val group = groupStore.getGroup(jid)
        val builder = query()
            .where(MessageDao.Properties.Outgoing.eq(false))
            .where(MessageDao.Properties.Read_time.isNull)
        if (group != null) {
            builder.where(MessageDao.Properties.Group_jid.eq(group.jid))
        } else {
            val jids = conversationJids(jid)
            builder.whereOr(MessageDao.Properties.Related_jid.`in`(jids), MessageDao.Properties.Handle.`in`(jids))
                .where(MessageDao.Properties.Group_jid.isNull)
        }
        val unread = builder.list()
        val now = Date()
        unread.forEach { it.read_time = now }
        messageDao.updateInTx(unread)
    }

    //
    // Receipts of one message across its recipient rows
    //

    private fun receiptQuery(correlationId: String?, jids: Collection<String>): QueryBuilder<Message2> =
        query()
            .where(MessageDao.Properties.Correlation_id.eq(correlationId))
            .where(MessageDao.Properties.Related_jid.`in`(jids))

    fun getReadCount(correlationId: String?, jids: Collection<String>): Long =
        if (correlationId == null || jids.isEmpty()) 0L
        else receiptQuery(correlationId, jids).where(MessageDao.Properties.Read_time.isNotNull).count()

    fun getDeliveredCount(correlationId: String?, jids: Collection<String>): Long =
        if (correlationId == null || jids.isEmpty()) 0L
        else receiptQuery(correlationId, jids).where(MessageDao.Properties.Delivered_time.isNotNull).count()

    fun getSentCount(correlationId: String?, jids: Collection<String>): Long =
        if (correlationId == null || jids.isEmpty()) 0L
        else receiptQuery(correlationId, jids).where(MessageDao.Properties.Sent_time.isNotNull).count()

    /** Recipient rows of the message, among jids, that are not read yet. */
    fun getUnreadCount(correlationId: String?, jids: Collection<String>): Long =
        if (correlationId == null || jids.isEmpty()) 0L
        else receiptQuery(correlationId, jids).where(MessageDao.Properties.Read_time.isNull).count()

    /** Incoming messages, group events aside, that are not read yet. */
    fun getUnreadCount(): Long = query()
        .where(MessageDao.Properties.Outgoing.eq(false))
        .where(MessageDao.Properties.Group_event.eq(false))
        .where(MessageDao.Properties.Read_time.isNull)
        .count()

    /** Rows of the message that have been read. */
    fun getReadMessageCount(correlationId: String?): Long =
        if (correlationId == null) 0L else query()
            .where(MessageDao.Properties.Correlation_id.eq(correlationId))
            .where(MessageDao.Properties.Read_time.isNotNull)
            .count()

    /** The row of the message read first; throws when no row of it is read. */
    fun getMessageFirstReadBy(message: Message2, outgoing: Boolean): Message2 = query()
        .where(MessageDao.Properties.Correlation_id.eq(message.correlation_id))
        .where(MessageDao.Properties.Outgoing.eq(outgoing))
        .where(MessageDao.Properties.Read_time.isNotNull)
        .orderAsc(MessageDao.Properties.Read_time)
        .limit(1)
        .list()
        .first()

    /** The row of the message that got furthest: read, else delivered, else sent, else any. */
    fun getMessageFeedback(correlationId: String?, outgoing: Boolean): Message2? {
        val rows = if (correlationId == null) emptyList() else query()
            .where(MessageDao.Properties.Correlation_id.eq(correlationId))
            .where(MessageDao.Properties.Outgoing.eq(outgoing))
            .list()
        return rows.firstOrNull { it.read_time != null }
            ?: rows.firstOrNull { it.delivered_time != null }
            ?: rows.firstOrNull { it.sent_time != null }
            ?: rows.firstOrNull()
    }

    //
    // Conversations
    //

    /**
     * Each conversation (group jid, else the peer jid) with the time of its latest message,
     * least recent first; except is left out.
     */
    fun getRecentChats(except: String?): LinkedHashMap<String, Long> {
        val chats = LinkedHashMap<String, Long>()
        val cursor = messageDao.database.rawQuery(
            "SELECT COALESCE(GROUP_JID, RELATED_JID) AS CHAT," +
                " MAX(CASE WHEN COMPOSED_TIME IS NULL THEN CREATED_TIME ELSE COMPOSED_TIME END) AS LAST" +
                " FROM \"MESSAGE\" WHERE COALESCE(GROUP_JID, RELATED_JID) IS NOT NULL" +
                " GROUP BY CHAT ORDER BY LAST ASC",
            null
        )
        cursor.use {
            while (it.moveToNext()) {
                val chat = it.getString(0)
                if (chat != except) {
                    chats[chat] = if (it.isNull(1)) 0L else it.getLong(1)
                }
            }
        }
        return chats
    }

    /** The conversations of the chats list by jid, with the time of their latest message, the most recent first. */
    fun getChats(): Map<String?, ChatInfo?> {
        val chats = LinkedHashMap<String?, ChatInfo?>()
        getRecentChats(null).entries.reversed().forEach { chats[it.key] = ChatInfo(it.value) }
        return chats
    }

    //
    // Media of a conversation: its messages with an attachment, newest first
    //

    private fun mediaQuery(jids: Collection<String>): QueryBuilder<Message2> {
        val builder = query().where(MessageDao.Properties.Attachment_id.isNotNull)
        builder.whereOr(
            MessageDao.Properties.Group_jid.`in`(jids),
            MessageDao.Properties.Related_jid.`in`(jids),
            MessageDao.Properties.Handle.`in`(jids)
        )
        return builder.orderDesc(MessageDao.Properties.Created_time, MessageDao.Properties.Id)
    }

    /** At most limit (all when negative) media messages of the conversation with any of jids. */
    fun loadMessagesByJids(limit: Int, jids: List<String>): List<Message2> {
        if (jids.isEmpty()) return emptyList()
        val builder = mediaQuery(jids)
        if (limit >= 0) builder.limit(limit)
        return builder.list()
    }

    fun loadMessages(limit: Int, jid: String): List<Message2> = loadMessagesByJids(limit, listOf(jid))

    fun countMessages(jid: String): Long = mediaQuery(listOf(jid)).count()

    /** The attachment of the newest media message beyond the first twelve, the feed's overflow tile. */
    fun getThumbnailAttachment(jid: String): Attachment? =
        mediaQuery(listOf(jid)).offset(12).limit(1).list().firstOrNull()?.attachment

    //
    // Deleting and burning
    //

    /** Deletes the messages, and their attachments (rows and files) that no other row uses. */
    fun deleteMessages(messages: List<Message2>) {
        if (messages.isEmpty()) return
        val attachmentIds = messages.mapNotNull { it.attachment_id }.toSet()
        messageDao.deleteInTx(messages)
        deleteUnusedAttachments(attachmentIds)
    }

    private fun deleteUnusedAttachments(attachmentIds: Collection<Long>) {
        for (attachmentId in attachmentIds) {
            val used = query().where(MessageDao.Properties.Attachment_id.eq(attachmentId)).count() > 0 ||
                broadcastMessageDao.queryBuilder()
                    .where(BroadcastMessageDao.Properties.Attachment_id.eq(attachmentId)).count() > 0
            if (!used) {
                attachmentDao.load(attachmentId)?.let { attachment ->
                    attachment.local_path?.let { File(it).delete() }
                    attachmentDao.delete(attachment)
                }
            }
        }
    }

    private fun byId(id: String): QueryBuilder<Message2> {
        val builder = query()
        builder.whereOr(MessageDao.Properties.Packet_id.eq(id), MessageDao.Properties.Correlation_id.eq(id))
        return builder
    }

    /** Deletes the message whose packet id or correlation id is id. */
    fun deleteMessageById(id: String) = deleteMessages(byId(id).list())

    fun deleteByPacketId(packetId: String) =
        deleteMessages(query().where(MessageDao.Properties.Packet_id.eq(packetId)).list())

    fun deleteByCorrelationId(correlationId: String) =
        deleteMessages(getMessagesByCorrelationId(correlationId))

    /** Marks the message whose packet id or correlation id is id burned now. */
    fun markBurnedById(id: String) {
        val messages = byId(id).list()
        val now = Date()
        messages.forEach { it.burn_time = now }
        messageDao.updateInTx(messages)
    }

    /** Deletes the group message whose packet id or correlation id is id. */
    fun clearGroupMessage(id: String?) {
        if (id == null) return
        deleteMessages(byId(id).where(MessageDao.Properties.Group_jid.isNotNull).list())
    }

    /** Deletes the message whose packet id or correlation id is id, exchanged with jid. */
    fun clearMessageForJid(jid: String?, id: String?) {
        if (jid == null || id == null) return
        deleteMessages(byId(id).whereOr(
            MessageDao.Properties.Related_jid.eq(jid),
            MessageDao.Properties.Handle.eq(jid)
        ).list())
    }

    /** Deletes the one-to-one conversation with jid, with all the jids of its contact. */
    fun clearConversation(jid: String) = deleteMessages(p2pMessages(conversationJids(jid)))

    /** Deletes the one-to-one conversation with a stored contact; throws when no contact has jid. */
    fun deleteConversation(jid: String) {
        val contact = contactRepository.getContact(jid) ?: throw ContactDoesNotExistException(jid)
        deleteMessages(p2pMessages(contact.allJids()))
    }

    fun deleteGroupConversation(groupJid: String) = deleteMessages(getGroupMessages(groupJid))

    /** Deletes attachments that no message and no broadcast refers to any more, with their keys. */
    fun cleanUpEmptySecrets() {
        val orphans = attachmentDao.queryRaw(
            "WHERE NOT EXISTS (SELECT 1 FROM \"MESSAGE\" M WHERE M.ATTACHMENT_ID = T.\"_id\")" +
                " AND NOT EXISTS (SELECT 1 FROM \"BROADCAST_MESSAGE\" B WHERE B.ATTACHMENT_ID = T.\"_id\")"
        )
        if (orphans.isNotEmpty()) {
            Timber.i("Deleting %d attachments no message uses", orphans.size)
            attachmentDao.deleteInTx(orphans)
        }
    }

    //
    // Sending
    //

    /** Outgoing one-to-one messages to jid that are not sent yet, oldest first. */
    fun getUnsentMessages(jid: String): List<Message2> = query()
        .where(MessageDao.Properties.Related_jid.eq(jid))
        .where(MessageDao.Properties.Group_jid.isNull)
        .where(MessageDao.Properties.Outgoing.eq(true))
        .where(MessageDao.Properties.Sent_time.isNull)
        .where(MessageDao.Properties.Delivered_time.isNull)
        .orderRaw(conversationOrder)
        .list()

    /** Outgoing messages not sent yet, oldest first, but those whose packet id is excluded. */
    fun getUnsentMessagesNotIn(excludedPacketIds: List<String>): List<Message2> {
        val builder = query()
            .where(MessageDao.Properties.Outgoing.eq(true))
            .where(MessageDao.Properties.Group_event.eq(false))
            .where(MessageDao.Properties.Sent_time.isNull)
            .where(MessageDao.Properties.Delivered_time.isNull)
        if (excludedPacketIds.isNotEmpty()) {
            builder.whereOr(
                MessageDao.Properties.Packet_id.isNull,
                MessageDao.Properties.Packet_id.notIn(excludedPacketIds)
            )
        }
        return builder.orderRaw(conversationOrder).list()
    }

    /** Clears the encoding mark of the unsent messages to jid, so they are encrypted again. */
    fun resetUnsentMessages(jid: String) {
        val messages = getUnsentMessages(jid).filter { it.encoding_time != null }
        messages.forEach { it.encoding_time = null }
        messageDao.updateInTx(messages)
    }

    /** Puts the messages back in the queue: not encoded and not sent. */
    fun requeueMessages(messages: List<Message2>) {
        messages.forEach {
            it.encoding_time = null
            it.sent_time = null
        }
        messageDao.updateInTx(messages)
    }

    /** The user left the group: its messages not sent yet can no longer go out, so they leave the queue. */
    fun onGroupLeft(group: Group2) = deleteMessages(query()
        .where(MessageDao.Properties.Group_jid.eq(group.jid))
        .where(MessageDao.Properties.Outgoing.eq(true))
        .where(MessageDao.Properties.Sent_time.isNull)
        .where(MessageDao.Properties.Delivered_time.isNull)
        .list())

    fun updateAll(vararg messages: Message2) = messageDao.updateInTx(*messages)

    /**
     * Whether the server still keeps a message composed (else created) then: a drop TTL of -1
     * keeps everything.
     */
    fun isWithinDropTtl(message: Message2, dropTtlDays: Int): Boolean {
        if (dropTtlDays == -1) return true
        val time = message.composed_time ?: message.created_time ?: return true
        return time.time >= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(dropTtlDays.toLong())
    }

    /** Stores a notice line (a group event) in the group's conversation, or jid's when group is null. */
    fun postNotice(group: Group2?, label: String, jid: String? = null) {
        val now = Date()
        val notice = Message2().apply {
            packet_id = Message2.getNewPacketId()
            body = label
            group_jid = group?.jid
            related_jid = jid
            handle = jid
            outgoing = false
            group_event = true
            created_time = now
            composed_time = now
        }
        messageDao.insert(notice)
    }

    /** Messages to jid wait for an OLM session: they are encrypted again once one exists. */
    fun onSessionMissing(jid: org.jxmpp.jid.Jid) = resetUnsentMessages(jid.asBareJid().toString())

    /**
     * The device behind a PubSub node ("alice_at_example.org@host") announced new one-time keys: its unsent
     * messages are to be encrypted again.
     */
    fun sendPendingMessages(nodeJid: String) =
        resetUnsentMessages(JidUtils.decodeJid(nodeJid.substringBeforeLast("@")))
}

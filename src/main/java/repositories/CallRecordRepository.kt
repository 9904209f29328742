package repositories

import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.db.ConferenceParticipant
import com.fenvotor.saltim.db.ConferenceParticipantDao
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.ContactDao
import java.util.Date
import javax.inject.Inject

/**
 * The call log: one-to-one calls by contact jid, conference calls with their participants.
 */
class CallRecordRepository @Inject constructor(
    val dao: CallDao,
    private val participantDao: ConferenceParticipantDao,
    private val contactDao: ContactDao
) {

    /** The stored contacts that have a one-to-one call in the log. */
    fun callContacts(): List<Contact> {
        val jids = dao.queryBuilder()
            .where(CallDao.Properties.Conference.eq(false))
            .where(CallDao.Properties.Contact_jid.isNotNull)
            .list()
            .map { it.contact_jid }
            .distinct()
        return jids.mapNotNull { Contact.findByAnyJid(contactDao, it) }.distinctBy { it.id }
    }

    private fun deleteCalls(calls: List<CallRecord>) {
        if (calls.isEmpty()) return
        val ids = calls.map { it.id }
        participantDao.queryBuilder()
            .where(ConferenceParticipantDao.Properties.Call_id.`in`(ids))
            .buildDelete()
            .executeDeleteWithoutDetachingEntities()
        dao.deleteInTx(calls)
    }

    /** Deletes the log entries of the call with this id. */
    fun deleteByMessageId(callId: String?) {
        if (callId == null) return
        deleteCalls(dao.queryBuilder().where(CallDao.Properties.Call_id.eq(callId)).list())
    }

    /** Deletes the one-to-one calls with jid. */
    fun deleteByJid(jid: String) =
        deleteCalls(dao.queryBuilder().where(CallDao.Properties.Contact_jid.eq(jid))
            .where(CallDao.Properties.Conference.eq(false)).list())

    /**
     * Logs a conference call from startTime to endTime (milliseconds; a start of 0 is a call that
     * never started, logged as missed) with the jids that took part.
     */
    fun saveConferenceCallLog(
        startTime: Long,
        endTime: Long,
        inviter: Contact?,
        name: String,
        members: Collection<String>,
        participants: Collection<String>,
        isHost: Boolean
    ) {
        val record = CallRecord().apply {
            contact_jid = inviter?.jid
            this.name = name
            date = Date(if (startTime == 0L) endTime else startTime)
            duration = if (startTime == 0L) 0L else maxOf(0L, endTime - startTime)
            outgoing = isHost
            missed = startTime == 0L
            conference = true
        }
        val callId = dao.insert(record)
        val jids = LinkedHashSet<String>().apply {
            addAll(members)
            addAll(participants)
        }
        participantDao.insertInTx(jids.map { jid ->
            ConferenceParticipant().apply {
                call_id = callId
                this.jid = jid
                nickname = Contact.findByAnyJid(contactDao, jid)?.name
            }
        })
    }
}

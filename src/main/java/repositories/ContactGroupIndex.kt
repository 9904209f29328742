package repositories

import com.fenvotor.saltim.db.ConferenceParticipantDao
import javax.inject.Inject

/**
 * The stored participants of logged conference calls.
 */
class ContactGroupIndex @Inject constructor(
    val dao: ConferenceParticipantDao
) {

    /** The jids that took part in the logged conference call [callId], in the order stored. */
    fun getParticipants(callId: Long): List<String> =
        dao.queryBuilder()
            .where(ConferenceParticipantDao.Properties.Call_id.eq(callId))
            .orderAsc(ConferenceParticipantDao.Properties.Id)
            .list()
            .mapNotNull { it.jid }

    /** The same jids as a set: two calls had the same people when their sets are equal. */
    fun jidsOf(callId: Long): Set<String> = getParticipants(callId).toSet()
}

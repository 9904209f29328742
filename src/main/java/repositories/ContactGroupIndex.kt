package repositories

import com.fenvotor.saltim.db.ConferenceParticipantDao
import javax.inject.Inject

/**
 * The stored participants of logged conference calls.
 */
class ContactGroupIndex @Inject constructor(
    val dao: ConferenceParticipantDao
)

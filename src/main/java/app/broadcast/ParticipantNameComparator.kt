/*
 * Orders ConferenceParticipant items by nickname, or by JID when the nickname is null or empty,
 * and null names sort first. A non-participant argument makes the cast throw.
 */
package app.broadcast

import com.fenvotor.saltim.db.ConferenceParticipant

class ParticipantNameComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val participantA = p0 as ConferenceParticipant
        val participantB = p1 as ConferenceParticipant
        val nameA = if (participantA.nickname.isNullOrEmpty()) participantA.jid else participantA.nickname
        val nameB = if (participantB.nickname.isNullOrEmpty()) participantB.jid else participantB.nickname
        return compareValues(nameA, nameB)
    }
}

package p9

import app.xmpp.support.LocalUserIdentity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.GroupMember
import repositories.ContactRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Who can take part in a conference call: a member (other than the user, and still in the group) whose contact
 * has the conference-calls capability.
 */
@Singleton
class ConferenceService @Inject constructor(
    private val contactRepository: ContactRepository
) {

    /** The other group members that can join a conference, in the group's order. */
    fun filterSupportedMembers(members: List<GroupMember>): List<GroupMember> =
        others(members).filter { supportsConference(it.jid) }

    /** True when every other member can join a conference. */
    fun allSupportConference(members: List<GroupMember>): Boolean =
        others(members).all { supportsConference(it.jid) }

    /** The selected contacts as the (name, jid) pairs a conference is created with. */
    fun toParticipants(contacts: List<Contact>): ArrayList<Pair<String, String>> =
        contacts.filter { it.jid != null }.mapTo(ArrayList()) { Pair(it.friendlyName, it.jid) }

    private fun others(members: List<GroupMember>): List<GroupMember> {
        val me = LocalUserIdentity.jid
        return members.filter { it.jid != null && !it.jid.equals(me, ignoreCase = true) && it.hasLeft != true }
    }

    private fun supportsConference(jid: String?): Boolean =
        contactRepository.getContact(jid)?.hasConferenceCallsCapability() == true
}

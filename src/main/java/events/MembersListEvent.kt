package events

import calls.events.actions.ContactInfo

/**
 * Posted sticky with the user's conference rooms; the list is empty while disconnected.
 */
class MembersListEvent(
    val rooms: ArrayList<ContactInfo>
)

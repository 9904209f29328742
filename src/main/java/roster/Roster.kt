package roster

/**
 * The user's roster as the portal's roster_get returns it:
 * {"contacts":[{"jid","name","jids":[device jids],"image","capabilities":[...]}],
 *  "circles":[{"name","members":[jids]}],
 *  "invites":[{"contact_point","alias","type","incoming","verified"}],
 *  "services":[{"jid","name","image"}]}.
 * Every list may be missing (read as empty).
 */
data class Roster(
    val contacts: List<RosterContact>? = null,
    val circles: List<RosterCircle>? = null,
    val invites: List<RosterInvite>? = null,
    val services: List<RosterContact>? = null
) {
    /** A person (or a service) of the roster: the main jid, the jids of its devices, its name and picture. */
    data class RosterContact(
        val jid: String? = null,
        val name: String? = null,
        val jids: List<String>? = null,
        val image: String? = null,
        val capabilities: List<String>? = null
    )

    /** A named circle of contacts. */
    data class RosterCircle(
        val name: String? = null,
        val members: List<String>? = null
    )

    /** A guest invitation: the address it went to (or came from), the name given, its type and state. */
    data class RosterInvite(
        val contact_point: String? = null,
        val alias: String? = null,
        val type: Int? = null,
        val incoming: Boolean? = null,
        val verified: Boolean? = null
    )
}

package contacts

import java.io.Serializable

/**
 * One participant of a conference, by [jid], with the [nickname] it is shown under. [isMember]: invited and not
 * gone; [isJoined]: in the room; [isConnected]: its media reaches this device; [isRemoved]: it left the room;
 * [isPriority]: listed first (the host).
 */
class ContactEntry(
    var nickname: String?,
    val jid: String
) : Serializable {

    var isMember = true
    var isJoined = false
    var isConnected = false
    var isRemoved = false
    var isPriority = false
}

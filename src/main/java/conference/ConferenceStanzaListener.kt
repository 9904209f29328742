package conference

import calls.events.actions.ConferenceMessageEvent
import com.fenvotor.saltim.voip.ConferenceManager
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza

/**
 * A group message of the active conference's room (MessageFilter) is announced as a ConferenceMessageEvent;
 * other rooms' messages are the group chats'.
 */
class ConferenceStanzaListener(private val conferenceManager: ConferenceManager) : StanzaListener {
    override fun processStanza(packet: Stanza) {
        val room = conferenceManager.activeConference?.chat?.room ?: return
        if (packet.from?.asBareJid() == room) {
            EventBus.getDefault().post(ConferenceMessageEvent())
        }
    }
}

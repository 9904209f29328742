package mpop

import app.messaging.MailerService
import app.messaging.MpopService
import extensions.CallOutcome
import extensions.CallStatusExtension
import extensions.CallType
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import javax.inject.Inject

/** Sends the user's other devices (MPOP) what they must know of this one: call logs and call outcomes. */
class MpopSender @Inject constructor(
    val mpopService: MpopService,
    private val mailerService: MailerService
) {

    fun sendMessage(message: Message): Boolean = mailerService.sendMessage(message)

    /** Tells the device jid how the call name of that type went here. */
    fun sendCallStatus(jid: String, type: CallType, name: String?, outcome: CallOutcome): Boolean {
        val message = Message(JidCreate.from(jid), Message.Type.chat)
        message.addExtension(CallStatusExtension(type, name, outcome))
        return mailerService.sendMessage(message)
    }
}

package app.xmpp.utils

import extensions.BurnExtension
import extensions.CountExtension
import extensions.ForwardedExtension
import extensions.GroupExtension
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation

/** Reads the app's extensions and the sender off a received message. */
object MessageUtils {

    /** The bare jid the message came from ("" when it has no sender). */
    @JvmStatic
    fun getSenderJid(message: Message): String = message.from?.asBareJid()?.toString() ?: ""

    @JvmStatic
    fun getBurnExtension(message: Message): BurnExtension? =
        message.getExtension(BurnExtension.ELEMENT, BurnExtension.NAMESPACE)

    @JvmStatic
    fun getGroupExtension(message: Message): GroupExtension? =
        message.getExtension(GroupExtension.ELEMENT, GroupExtension.NAMESPACE)

    @JvmStatic
    fun getCountExtension(message: Message): CountExtension? =
        message.getExtension(CountExtension.ELEMENT, CountExtension.NAMESPACE)

    @JvmStatic
    fun getForwardedExtension(message: Message): ForwardedExtension? =
        message.getExtension(ForwardedExtension.ELEMENT, ForwardedExtension.NAMESPACE)

    /** The XEP-0203 delay the server added to a message it kept for us, or null. */
    @JvmStatic
    fun getDelayInformation(message: Message): DelayInformation? = DelayInformation.from(message)
}

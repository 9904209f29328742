package payload

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * The PubSub item a device publishes on its own node after uploading fresh one-time keys, so that the
 * devices that found none can ask again: `<keys-pushed xmlns="urn:xmpp:saltspace:olm"/>`.
 */
class PreKeyPushedPayload : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace).closeEmptyElement()

    companion object {
        const val ELEMENT = "keys-pushed"
        const val NAMESPACE = "urn:xmpp:saltspace:olm"
    }
}

package com.fenvotor.saltim.voip

import org.jivesoftware.smack.packet.IQ

/**
 * Asks the conference focus to take over [room] (to keep the conference going for the others when the host
 * leaves): `<takeover xmlns="http://www.saltim.com/sm" room="..."/>`.
 */
class FocusAgentTakeoverIq(val room: String) : IQ(ELEMENT, NAMESPACE) {

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.attribute("room", room)
        xml.setEmptyElement()
        return xml
    }

    companion object {
        const val ELEMENT = "takeover"
        const val NAMESPACE = "http://www.saltim.com/sm"
    }
}

package com.fenvotor.saltim.voip

import jingle.JingleStanza
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ

/**
 * Takes the conference focus's Jingle requests: sources added or removed tell which participants' media are
 * connected; every request is acknowledged.
 */
class ConferenceIqHandler(
    private val conferenceManager: ConferenceManager,
    type: IQ.Type,
    mode: IQRequestHandler.Mode
) : AbstractIqRequestHandler(JingleStanza.ELEMENT, JingleStanza.NAMESPACE, type, mode) {

    init {
        JingleStanza.registerProvider()
    }

    override fun handleIQRequest(iqRequest: IQ): IQ {
        if (iqRequest is JingleStanza) {
            when (iqRequest.action) {
                "session-initiate", "source-add" -> conferenceManager.updateParticipantState(iqRequest, true)
                "source-remove", "session-terminate" -> conferenceManager.updateParticipantState(iqRequest, false)
            }
        }
        return IQ.createResultIQ(iqRequest)
    }
}

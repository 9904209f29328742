package app.callstate

import app.signaling.CallMessage
import je.PeerConnectionHelper

/**
 * Hands each call signal that arrived on the XMPP connection to the call engine, by its action. It runs on the
 * call thread (CallThreadHolder), so the signals of a call are handled one after the other, in arrival order.
 */
class CallDispatcher(private val peerConnectionHelper: PeerConnectionHelper) {

    fun dispatch(from: String, signal: CallMessage) {
        when (signal.action) {
            CallMessage.Action.INITIATE -> peerConnectionHelper.onInitiate(from, signal)
            CallMessage.Action.INITIATE_ACK -> peerConnectionHelper.onInitiateAck(from, signal)
            CallMessage.Action.ACCEPT -> peerConnectionHelper.onAccept(from, signal)
            CallMessage.Action.OFFER -> peerConnectionHelper.onOffer(from, signal)
            CallMessage.Action.ANSWER -> peerConnectionHelper.onAnswer(from, signal)
            CallMessage.Action.TRANSPORT_INFO -> peerConnectionHelper.onTransportInfo(from, signal)
            CallMessage.Action.HOLD -> peerConnectionHelper.onRemoteHold(from, signal)
            CallMessage.Action.VIDEO -> peerConnectionHelper.onRemoteVideo(from, signal)
            CallMessage.Action.TERMINATE -> peerConnectionHelper.onTerminate(from, signal)
            null -> {}
        }
    }
}

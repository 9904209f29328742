package app.call

import androidx.compose.runtime.internal.StabilityInferred
import app.signaling.CallMessage
import app.xmpp.support.XmppConnectionHolder
import org.jivesoftware.smack.SmackException
import timber.log.Timber

@StabilityInferred(parameters = 0)
class CallSignalSender(
    val xmppConnectionService: XmppConnectionHolder
)
{

    fun sendHoldSignal(peerJid: String, callId: String, callToMute: Boolean) {
        val action = CallMessage.Action.HOLD

        // Sends "ON" with the hold action when callToMute is set, otherwise "OFF"
        val content = if (callToMute) "ON" else "OFF"

        val extraData = HashMap<String, String>()
        // The connection is read again at the send, so if it becomes null in between, nothing is
        // sent and no error is logged.
        if (xmppConnectionService.connection != null) {
            try {
                // Use the xmpp connection service to send the message
                xmppConnectionService.connection?.sendStanza(
                    CallMessage.createMessage(peerJid, callId, null, action, content, extraData)
                )
            } catch (e: SmackException.NotConnectedException) {
                // Only NotConnectedException is caught; any other exception reaches the caller.
                Timber.e("Error sending a message: $e")
            }
        }
    }

    /**
     * Sends a message to indicate they received the request to init a call.
     * Returns whether the message was handed to a connection.
     */
    fun sendInitiateAck(peerJid: String, callId: String): Boolean {
        val action = CallMessage.Action.INITIATE_ACK
        // The ack carries no content, only the INITIATE_ACK action.
        val content = ""

        val extraData = HashMap<String, String>()
        if (xmppConnectionService.connection != null) {
            try {
                // Use the xmpp connection service to send the message
                xmppConnectionService.connection?.let {
                    it.sendStanza(
                        CallMessage.createMessage(peerJid, callId, null, action, content, extraData)
                    )
                    // Returns from sendInitiateAck, not just the let block, so true means
                    // sendStanza returned without throwing.
                    return true
                }
            } catch (e: SmackException.NotConnectedException) {
                Timber.e("Error sending a message: $e")
            }
        }
        // Reached when there is no connection or the send threw NotConnectedException.
        return false
    }

    /**
     * Sends the message to indicate that the call was rejected
     */
    fun sendRejectedSignal(peerJid: String, callId: String) {
        // Rejected and terminated calls share the TERMINATE action and differ only in the content
        // string.
        val action = CallMessage.Action.TERMINATE
        val content = "REJECTED"

        val extraData = HashMap<String, String>()
        if (xmppConnectionService.connection != null) {
            try {
                // Use the xmpp connection service to send the message
                xmppConnectionService.connection?.sendStanza(
                    CallMessage.createMessage(peerJid, callId, null, action, content, extraData)
                )
            } catch (e: SmackException.NotConnectedException) {
                Timber.e("Error sending a message: $e")
            }
        }

    }

    /**
     * Sends the message to indicate that the call was terminated
     */
    fun sendTerminatedSignal(peerJid: String, callId: String) {
        val action = CallMessage.Action.TERMINATE
        val content = "TERMINATED"

        val extraData = HashMap<String, String>()
        if (xmppConnectionService.connection != null) {
            try {
                // Use the xmpp connection service to send the message
                xmppConnectionService.connection?.sendStanza(
                    CallMessage.createMessage(peerJid, callId, null, action, content, extraData)
                )
            } catch (e: SmackException.NotConnectedException) {
                Timber.e("Error sending a message: $e")
            }
        }
    }



}

package app.xmpp.support

import org.jivesoftware.smack.XMPPConnection

/**
 * Stores the current [XMPPConnection]
 */
class XmppConnectionHolder {

    var connection: XMPPConnection? = null

    /** True while the connection is open and authenticated. */
    val isConnected: Boolean
        get() = connection?.let { it.isConnected && it.isAuthenticated } == true

    /**
     * Checks if the connection is ready for use.
     * @return The current connection state
     */
    fun isConnectionReady(): Boolean {
        // The local copy keeps the null check and the property reads on the same reference even if
        // the field is reassigned.
        val connection = connection
        return if (connection != null && connection.isAuthenticated && connection.isConnected) {
            true
        } else {
            // Every not-ready result also reports the connection as unavailable.
            ConnectionManager.notifyConnectionUnavailable()
            false
        }
    }
}

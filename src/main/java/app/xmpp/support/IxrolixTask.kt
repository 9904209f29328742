package app.xmpp.support

import timber.log.Timber

/**
 * Run after the background disconnect: makes sure the connection is closed and forgotten, so that the next
 * foreground starts a new one (with the hosts then configured).
 */
class IxrolixTask(private val connectionManager: ConnectionManager) : Runnable {

    override fun run() {
        try {
            connectionManager.disconnect(false, false)
        } catch (e: Exception) {
            Timber.e("[CONNECTION] disconnect failed: %s", e.toString())
        }
        connectionManager.clearSession()
    }
}

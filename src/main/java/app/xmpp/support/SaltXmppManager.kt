package app.xmpp.support

import timber.log.Timber

/** The last step of account verification, on a thread of its own: the verified account connects to XMPP. */
class SaltXmppManager(private val xmppHost: String) : Runnable {

    override fun run() {
        Timber.i("[NOT-WAKE] Connecting the verified account to %s", xmppHost)
        ConnectionManager.tryServiceStart()
    }
}

package app.account

import account.SaltAccountService
import app.xmpp.support.AccountVerifier
import config.PortalConfig
import timber.log.Timber

/** Checks at start that the signed-in account is still valid. */
class SaltAccountVerifier(private val saltAccountService: SaltAccountService) {

    /** With an account and a known XMPP host, asks for the account to be verified. */
    fun verifyAccountIsValid() {
        if (!saltAccountService.hasAccount()) {
            Timber.i("[STARTUP] No account to verify")
            return
        }
        val xmppHost = PortalConfig.getXmppHost()
        if (xmppHost == null) {
            Timber.w("[STARTUP] No XMPP host yet; account not verified")
            return
        }
        AccountVerifier.requestAccountVerification(xmppHost)
    }
}

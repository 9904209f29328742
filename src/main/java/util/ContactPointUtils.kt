package util

import config.PortalConfig

/**
 * Contact points of invites as the portal names them: an e-mail address becomes the local part of
 * an XMPP address ("@" written "_at_") on the XMPP host, e.g. "ann@example.com" becomes
 * "ann_at_example.com@<xmpp host>".
 */
object ContactPointUtils {
    @JvmStatic
    fun encode(email: String): String = email.replace("@", "_at_") + "@" + PortalConfig.getXmppHost()
}

package app.xmpp.support

import app.account.AccountHelper
import chat.helpers.JidUtils
import com.fenvotor.saltim.SaltIMApplication
import config.PortalConfig

/**
 * Who the signed-in user is on XMPP: set at sign-in and account verification, and from the connection once
 * it is authenticated; until then it is read from the Android account (whose name is the user's jid, or an
 * escaped local part such as "alice_at_example.com" on the XMPP domain).
 */
object LocalUserIdentity {

    @Volatile
    private var currentJid: String? = null

    /** The user's bare jid, or null without an account. */
    @JvmStatic
    var jid: String?
        get() = currentJid ?: accountJid()
        set(value) {
            currentJid = value?.let { JidUtils.parseBareJid(it) }
        }

    /** The local part of the user's jid, the XMPP user name. */
    @JvmStatic
    val username: String?
        get() = jid?.let { JidUtils.parseLocalpart(it) }

    /** The user's name as shown to others: the user name with its escapes undone ("alice@example.com"). */
    @JvmStatic
    val alias: String?
        get() = username?.let { JidUtils.decodeJid(it) }

    private fun accountJid(): String? {
        val name = AccountHelper.getAccount(SaltIMApplication.instance.applicationContext)?.name ?: return null
        return if (name.contains("@")) name else PortalConfig.xmppDomain?.let { "$name@$it" }
    }
}

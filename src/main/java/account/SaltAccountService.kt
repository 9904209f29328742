package account

import android.accounts.Account
import android.content.Context
import app.account.AccountHelper
import app.xmpp.support.AccountVerifier
import config.PortalConfig

/** The signed-in Android account (type R.string.account_id), as AccountHelper finds it. */
class SaltAccountService(private val context: Context) {

    /** The account, or null when none exists or setup was not completed. */
    fun getAccount(): Account? = AccountHelper.getAccount(context)

    fun hasAccount(): Boolean = getAccount() != null

    /** An account exists only once the device was verified and setup completed. */
    fun isVerified(): Boolean = hasAccount()

    /** The account name: the user's jid, or the escaped XMPP username such as "alice_at_example.com". */
    fun getUsername(): String? = getAccount()?.name

    /** The user's bare JID on the XMPP host. */
    fun getAccountJid(): String? = getUsername()?.let { if (it.contains("@")) it else "$it@${PortalConfig.getXmppHost()}" }

    /** The username as the user knows it, such as "alice@example.com". */
    fun getAlias(): String? = getUsername()?.let { AccountVerifier.decodeJid(it) }
}

/*
 * Provides helpers for message and JID strings, plus an account verification step that runs once.
 * requestAccountVerification does nothing unless AccountHelper finds a stored account. With one,
 * it confirms the credentials through AccountManagerHelper and writes the account name into
 * LocalUserIdentity.jid. The shared-preference flag setup_complete then acts as a gate: the first
 * call that finds it false sets it and starts SaltXmppManager on a new thread. Every later call
 * returns before reaching that thread.
 */
package app.xmpp.support

import android.accounts.AccountManager
import android.content.Intent
import android.preference.PreferenceManager
import app.account.AccountHelper
import app.account.AccountManagerHelper
import calls.events.actions.AvatarUpdatedEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.auth.SaltAuthenticatorService
import com.fenvotor.saltim.ui.activities.BaseActivity
import jid.JidEscaper
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

object AccountVerifier {

    /**
     * True only for a non-null message that starts with "?OLM" but not with "?OLM:E". So
     * "?OLM:E.." and null both give false.
     */
    fun isOlmMessage(message: String?): Boolean =
        message?.run { startsWith("?OLM") && !startsWith("?OLM:E") } == true

    fun decodeJid(encodedJid: String): String {
        // Only the first "_at_" left after unescaping becomes "@", so any later "_at_" stays as it
        // is.
        return JidEscaper.unescape(encodedJid).replaceFirst("_at_", "@")
    }

    fun requestAccountVerification(xmppHost: String) {
        Timber.i("[NOT-WAKE] Requesting account verification")

        val applicationContext = SaltIMApplication.instance.applicationContext
        val existingAccount = AccountHelper.getAccount(applicationContext)
        if (existingAccount != null) {
            // The authenticator service is started only while BaseActivity reports it is resumed.
            if (BaseActivity.resumed)
                applicationContext.startService(Intent(applicationContext, SaltAuthenticatorService::class.java))

            val accountManagerHelper = AccountManagerHelper(applicationContext)
            val confirmCredentialsResult = accountManagerHelper.confirmCredentials(null, existingAccount, null)

            val userJid = confirmCredentialsResult.getString(AccountManager.KEY_ACCOUNT_NAME)

            LocalUserIdentity.jid = confirmCredentialsResult.getString(AccountManager.KEY_ACCOUNT_NAME)
            confirmCredentialsResult.getString(AccountManager.KEY_PASSWORD)
            confirmCredentialsResult.getString("key")
            confirmCredentialsResult.getString("deviceID")
            Timber.i("[NOT-WAKE] Verifying account")

            // Once the flag is true, this method stops here and never starts another
            // SaltXmppManager thread.
            if (PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
                            .getBoolean("setup_complete", false)) {
                Timber.i("[NOT-WAKE] Setup is already complete. We dont need to continue with verification")
                return
            }

            // The flag is written before the thread starts, so a second call made while
            // verification is still running also returns early.
            PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
                    .edit().putBoolean("setup_complete", true).apply()

            // The foreground path also posts an AvatarUpdatedEvent to the default EventBus.
            if (SaltIMApplication.isForeground) {
                Timber.i("CONNECT_LOG -> foregrounded, setting Id")
                LocalUserIdentity.jid = userJid
                EventBus.getDefault().post(AvatarUpdatedEvent())
            }

            // Verification continues on a background thread.
            Thread(SaltXmppManager(xmppHost)).start()
        }
    }
}

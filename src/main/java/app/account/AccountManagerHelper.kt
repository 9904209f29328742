package app.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Bundle

/** Reads the credentials stored with the app's account. */
class AccountManagerHelper(private val context: Context) {

    /**
     * The account's stored credentials: its name and type, password, and the "key" and
     * "deviceID" user data. [activity] and [options] are not needed for the stored account.
     */
    fun confirmCredentials(activity: Activity?, account: Account, options: Bundle?): Bundle {
        val accountManager = AccountManager.get(context)
        return Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_PASSWORD, accountManager.getPassword(account))
            putString("key", accountManager.getUserData(account, "key"))
            putString("deviceID", accountManager.getUserData(account, "deviceID"))
        }
    }
}

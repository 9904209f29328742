/*
 * Gives static callers the AccountManager bound to the application context, not to any activity.
 */
package security

import android.accounts.AccountManager
import com.fenvotor.saltim.SaltIMApplication

/** The application's AccountManager. */
object AccountManagerHolder {

    @JvmStatic
    fun getAccountManager(): AccountManager =
        AccountManager.get(SaltIMApplication.AppHelper.getInstance().applicationContext)
}

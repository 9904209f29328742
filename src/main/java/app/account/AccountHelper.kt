/*
 * Looks up the account whose type is named by R.string.account_id and returns it only when the
 * default preferences hold "setup_complete" as true. Otherwise it removes every account of that
 * type, clears the app's user data and returns null.
 */
package app.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.ActivityManager
import android.content.Context
import android.preference.PreferenceManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication

object AccountHelper {
    @JvmStatic
    fun getAccount(context: Context?): Account? {
        // A null context or an empty account list returns null without touching preferences or
        // accounts.
        if (context == null) return null
        val am = AccountManager.get(context)
        val accountList = am.getAccountsByType(context.getString(R.string.account_id))
        if (accountList.isEmpty()) return null
		val activityManager: ActivityManager

		val appContext = SaltIMApplication.instance.applicationContext
		// The flag is read through the application instance's context, not the context passed in.
		val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
		val setupStarted = prefs.getBoolean("setup_complete", false)
		if (setupStarted) return accountList[0]

		activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		val mgr = AccountManager.get(context)
		val accounts = mgr.getAccountsByType(context.getString(R.string.account_id))
        for (i in accounts.indices) {
           mgr.removeAccountExplicitly(accounts[i])
           // Setup was not completed: remove the account and clear the app data
           activityManager.clearApplicationUserData()
        }
        return null
	}
}

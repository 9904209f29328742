/*
 * Plugs the app's account type into Android's AccountManager. The service hands the framework the
 * binder of its Authenticator, which answers addAccount with an intent for the sign-in activity
 * and getAuthToken with the account's stored password; the other requests are refused or get fixed
 * answers.
 */
package com.fenvotor.saltim.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * The account authenticator of the app's account type (R.string.account_id): adding an account
 * opens the sign-in screen; the account's password is the one the portal issued at verification.
 */
class SaltAuthenticatorService : Service() {

    /**
     * Created in onCreate, which the framework runs before onBind, so onBind never sees it
     * uninitialized.
     */
    private lateinit var authenticator: Authenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent): IBinder? = authenticator.iBinder

    class Authenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

        override fun addAccount(
            response: AccountAuthenticatorResponse, accountType: String, authTokenType: String?,
            requiredFeatures: Array<out String>?, options: Bundle?
        ): Bundle = Bundle().apply {
            // The framework starts this intent; the response travels with it so the activity can
            // return its result to the caller.
            putParcelable(
                AccountManager.KEY_INTENT,
                Intent(context, SaltAuthenticatorActivity::class.java)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            )
        }

        /** The stored password is the credential: there is nothing to ask the user. */
        override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle?): Bundle =
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true) }

        /**
         * There is no server round trip and no token cache: each call reads the password
         * AccountManager holds for the account, which is null when none was stored.
         */
        override fun getAuthToken(
            response: AccountAuthenticatorResponse, account: Account, authTokenType: String, options: Bundle?
        ): Bundle = Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getPassword(account))
        }

        /**
         * Editing properties and updating credentials are not offered; both throw.
         */
        override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle? =
            throw UnsupportedOperationException()

        override fun getAuthTokenLabel(authTokenType: String): String? = null

        override fun updateCredentials(
            response: AccountAuthenticatorResponse, account: Account, authTokenType: String?, options: Bundle?
        ): Bundle? = throw UnsupportedOperationException()

        /**
         * Reports every requested feature as unsupported.
         */
        override fun hasFeatures(
            response: AccountAuthenticatorResponse, account: Account, features: Array<out String>
        ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
    }
}

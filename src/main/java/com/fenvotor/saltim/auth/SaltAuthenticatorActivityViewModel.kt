package com.fenvotor.saltim.auth

import android.accounts.Account
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import account.SaltAccountService
import app.auth.syncMessagingToken
import app.auth.verifyMessage
import app.cloud.messaging.CloudMessagingHandler
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.VerifiedMessage
import com.fenvotor.saltim.api.service.VerifyService
import kotlinx.coroutines.launch
import preferences.PreferenceService
import resources.ResourceService
import security.AccountManagerHolder

/**
 * Sign-in state of SaltAuthenticatorActivity: verifies the passcode with the portal and keeps the
 * account it hands out (AccountManager, type R.string.account_id).
 */
class SaltAuthenticatorActivityViewModel(
    val accountService: SaltAccountService,
    val cloudMessagingHandler: CloudMessagingHandler,
    val messageVerifier: VerifyService,
    val resources: ResourceService,
    val settings: PreferenceService
) : ViewModel() {

    /**
     * Creates the account with the portal's password. The passcode it was verified with ("key"),
     * the device id the portal knows it by ("deviceID") and the domain ("PROFILE") go with it.
     */
    fun addAccount(account: Account, password: String, key: String, domain: String) {
        val userData = Bundle().apply {
            putString("key", key)
            putString("deviceID", SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.instance))
            putString("PROFILE", domain)
        }
        AccountManagerHolder.getAccountManager().addAccountExplicitly(account, password, userData)
    }

    /** Replaces the password of an existing account and the passcode it was verified with. */
    fun setAccountPassword(account: Account, password: String, key: String) {
        val accountManager = AccountManagerHolder.getAccountManager()
        accountManager.setPassword(account, password)
        accountManager.setUserData(account, "key", key)
    }

    /** The customer's name as the profile screen shows it. */
    fun setBrandedCustomerName(customer: String?) {
        settings.setString("customer_display", customer)
    }

    fun syncMessagingToken() {
        viewModelScope.launch { syncMessagingToken(this@SaltAuthenticatorActivityViewModel) }
    }

    /** Verifies [passcode]; the callbacks run on the main thread. */
    fun verify(passcode: String, onSuccess: (VerifiedMessage) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch { verifyMessage(this@SaltAuthenticatorActivityViewModel, passcode, onError, onSuccess) }
    }
}

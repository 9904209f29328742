package com.fenvotor.saltim.auth

import com.fenvotor.saltim.api.VerifiedMessage

/**
 * Completes sign-in once the portal has verified the passcode: the passcode becomes the account's
 * key and the domain its profile.
 */
class AuthSuccessCallback(private val task: SaltAuthenticatorActivity.BrokerTask) : (VerifiedMessage) -> Unit {
    override fun invoke(verifiedMessage: VerifiedMessage) {
        SaltAuthenticatorActivity.onVerifyComplete(task.activity, verifiedMessage, task.passcode, task.userDomain)
    }
}

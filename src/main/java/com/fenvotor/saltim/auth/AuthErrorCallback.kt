package com.fenvotor.saltim.auth

import com.fenvotor.saltim.api.VerifiedMessage

/**
 * Reports a refused verification. An empty reason means no usable reply came from the server.
 */
class AuthErrorCallback(private val task: SaltAuthenticatorActivity.BrokerTask) : (String) -> Unit {
    override fun invoke(reason: String) {
        val verifiedMessage = if (reason.isEmpty()) null else VerifiedMessage("error", reason, "", "", null)
        SaltAuthenticatorActivity.onVerifyComplete(task.activity, verifiedMessage, task.passcode, task.userDomain)
    }
}

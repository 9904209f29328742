/*
 * Verifies the token in the caller's context, then hands the result to a callback on the main
 * dispatcher. A status equal to "Error", ignoring case, goes to onError with its reason. Any other
 * status goes to onSuccess.
 */
package app.auth

import com.fenvotor.saltim.api.VerifiedMessage
import com.fenvotor.saltim.auth.SaltAuthenticatorActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyMessage(
    viewModel: SaltAuthenticatorActivityViewModel,
    messageToken: String,
    onError: (String) -> Unit,
    onSuccess: (VerifiedMessage) -> Unit
) {
    val verifiedMessage = viewModel.messageVerifier.verify(messageToken)
    withContext(Dispatchers.Main
    ) {
        if (verifiedMessage.status.equals("Error", true)) {
            onError(verifiedMessage.reason)
        } else {
            onSuccess(verifiedMessage)
        }
    }
}

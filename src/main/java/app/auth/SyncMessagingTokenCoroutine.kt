/*
 * Runs a SyncTokenStarter built from the view model's cloud messaging handler, directly in the
 * calling coroutine.
 */
package app.auth

import app.cloud.messaging.SyncTokenStarter
import com.fenvotor.saltim.auth.SaltAuthenticatorActivityViewModel

suspend fun syncMessagingToken(viewModel: SaltAuthenticatorActivityViewModel) {
    SyncTokenStarter(viewModel.cloudMessagingHandler).run()
}

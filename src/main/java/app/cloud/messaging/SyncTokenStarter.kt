/*
 * Starts a token fetch whose callback launches a SyncTokenRequest on the handler's scope, so the
 * sync runs only after a token arrives.
 */
package app.cloud.messaging

import kotlinx.coroutines.launch
import timber.log.Timber

class SyncTokenStarter(private val handler: CloudMessagingHandler) {
  suspend fun run() : Unit {
    Timber.i("syncToken")

    val onTokenReceived: (String) -> Unit = { token: String ->
      Timber.i("Token received. invoking sync token service")

            // kickoff the task.
      handler.appIoScope.launch {
          val request = SyncTokenRequest(handler, token)
              request.syncToken()}
    }

    // run returns right after this registers the listeners, before any token arrives.
    CloudMessagingHandler.fetchToken(onTokenReceived)
  }
}

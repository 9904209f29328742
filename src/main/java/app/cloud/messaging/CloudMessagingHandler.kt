/*
 * Starts a push-token sync in the background at app start, and offers a static fetch that asks
 * PushTokenSource for a token. onInit returns at once; the work runs in a coroutine on appIoScope.
 * The fetch passes the token to its callback only on success. On failure or cancel it only logs,
 * so the callback never runs then. SyncTokenStarter supplies the callback that sends the token
 * through syncTokenService.
 */
package app.cloud.messaging

import android.content.Context
import push.PushTokenSource
import com.fenvotor.saltim.api.service.SyncTokenService
import coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

class CloudMessagingHandler(val context: Context, val syncTokenService: SyncTokenService,
                            val appIoScope: MainScope) {

  /** At app start: fetches the push token and syncs it with the portal. */
  fun onInit() {
    appIoScope.launch { SyncTokenStarter(this@CloudMessagingHandler).run() }
  }

  companion object {
    /**
     * The callback runs at most once per call, and it receives no error information.
     */
    fun fetchToken(onTokenReceived: (String) -> Unit) {
      Timber.i("getToken")
      PushTokenSource.getToken()
                        .addOnCompleteListener { task ->
                          // Hand a successfully fetched token to the callback
                          if (task.isSuccessful) {
                            // Reached only when isSuccessful is true, so the result is not read
                            // from a failed task.
                            onTokenReceived(task.result)
                          }
                        }
                        .addOnFailureListener { e: Exception ->
                          Timber.w("getToken() failed.")
                        }
                        .addOnCanceledListener { Timber.w("getToken() canceled.") }
    }
  }
}

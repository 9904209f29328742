/*
 * Holds one token and sends it through the handler's syncTokenService when syncToken is called.
 */
package app.cloud.messaging

class SyncTokenRequest(private val handler: CloudMessagingHandler, private val token : String) {

  suspend fun syncToken() : Unit {
    handler.syncTokenService.syncToken(token)
  }
}

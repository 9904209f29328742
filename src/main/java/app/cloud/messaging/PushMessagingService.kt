package app.cloud.messaging

import app.xmpp.support.ConnectionManager
import com.fenvotor.saltim.SaltIMApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Receives the push messages: a push only wakes the app, which then connects to the XMPP server
 * and fetches what is waiting there. A new push token is sent to the portal.
 */
class PushMessagingService : FirebaseMessagingService() {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PushEntryPoint {
        fun cloudMessagingHandler(): CloudMessagingHandler
    }

    override fun onNewToken(token: String) {
        Timber.i("[PUSH] New push token")
        val handler = EntryPoints.get(SaltIMApplication.instance, PushEntryPoint::class.java).cloudMessagingHandler()
        handler.appIoScope.launch { SyncTokenRequest(handler, token).syncToken() }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.i("[PUSH] Push received. Connecting to fetch messages")
        ConnectionManager.tryServiceStart()
    }
}

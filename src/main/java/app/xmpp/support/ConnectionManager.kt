package app.xmpp.support

import android.accounts.AccountManager
import android.content.Context
import android.preference.PreferenceManager
import app.account.AccountHelper
import app.groupsync.GroupChatNetworkUtils
import broadcast.sendUnsentEditsCoroutine
import broadcast.syncBroadcastChannelsCoroutine
import calls.events.actions.ConnectionCheckEvent
import calls.events.actions.ConnectionLostEvent
import calls.events.actions.ConnectionStateEvent
import calls.events.actions.EventBusPoster
import calls.events.actions.GoBackgroundEvent
import calls.events.actions.GoLiveEvent
import calls.events.actions.MessageRequests
import calls.events.actions.PresenceChangeEvent
import calls.events.actions.PresenceEvent
import calls.events.actions.ReconnectRequest
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.roster.listener.RosterUpdateListener
import extensions.ExtensionProviders
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import preferences.PreferenceService
import timber.log.Timber
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * The app's XMPP connection: built from the stored XMPP host and service name (prefs "XMPP_HOST",
 * "SERVICE_NAME", which PortalConfig.init writes) and the signed-in account (its jid or escaped user name,
 * and the password the portal issued), over STARTTLS on port 5222, with stream management acknowledgements
 * and automatic reconnection. On every authentication the connection is handed to the application's
 * XmppConnectionHolder, the Mailbox starts receiving, this device's one-time keys are topped up and the
 * unsent messages go out again (unless resending is turned off), the roster and the groups are synced with the portal,
 * and the conference manager gets the connection. Connecting and disconnecting run on one
 * thread of their own. Built by the application once an account and a service name exist, and by sign-in.
 */
class ConnectionManager(context: Context) {

    private val context: Context = context.applicationContext
    private val app = SaltIMApplication.instance

    /** The preferences the connection and the send queue read. */
    val settingsStore: PreferenceService = app.preferenceService

    private val connectionHolder = app.xmppConnectionService
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "xmpp-connection") }
    private val connecting = AtomicBoolean(false)

    @Volatile
    private var connection: XMPPTCPConnection? = null

    @Volatile
    var released = false
        private set

    /** Built here, on the thread that builds the manager, since it posts to that thread's looper. */
    private val rosterListener = RosterUpdateListener()

    private val connectionListener = object : ConnectionListener {
        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            worker.execute { onAuthenticated(connection) }
        }

        override fun connectionClosed() {
            Timber.i("[CONNECTION] closed")
            EventBusPoster.postEvent(ConnectionLostEvent())
        }

        override fun connectionClosedOnError(e: Exception) {
            Timber.w("[CONNECTION] closed on error: %s", e.toString())
            EventBusPoster.postEvent(ConnectionLostEvent())
        }
    }

    init {
        ExtensionProviders.register()
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled)
        app.messageProcessor.connectionManager = this
        listOf(this, app.messageProcessor, app.mailer.connectionSubscriber, app.mailer.readReceiptSubscriber).forEach {
            if (!EventBus.getDefault().isRegistered(it)) EventBus.getDefault().register(it)
        }
    }

    /** Connects and logs in on the connection thread, unless that is done or under way. */
    fun connectAsync() {
        if (released || !connecting.compareAndSet(false, true)) return
        worker.execute {
            try {
                connectNow()
            } finally {
                connecting.set(false)
            }
        }
    }

    private fun connectNow() {
        val connection = connection ?: build()?.also { connection = it } ?: return
        if (connection.isAuthenticated) return
        try {
            if (!connection.isConnected) connection.connect()
            connection.login()
        } catch (e: Exception) {
            Timber.e("[CONNECTION] connecting failed: %s", e.toString())
            EventBusPoster.postEvent(ConnectionLostEvent())
        }
    }

    private fun build(): XMPPTCPConnection? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val host = prefs.getString("XMPP_HOST", null)
        val serviceName = prefs.getString("SERVICE_NAME", null)
        val account = AccountHelper.getAccount(context)
        if (host == null || serviceName == null || account == null) {
            Timber.w("[CONNECTION] no XMPP host, service name or account yet")
            return null
        }
        val password = AccountManager.get(context).getPassword(account)
        // The account is named by the user's jid, or by the escaped user name itself.
        val username = if (account.name.contains("@")) account.name.substringBefore("@") else account.name
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(serviceName)
            .setHost(host)
            .setPort(5222)
            .setUsernameAndPassword(username, password)
            .setResource(SaltIMApplication.AppHelper.getDeviceId(context))
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .build()
        val connection = XMPPTCPConnection(config)
        connection.setUseStreamManagement(true)
        // Unacknowledged stanzas are resent from the unsent store, not by resuming the stream.
        connection.setUseStreamManagementResumption(false)
        connection.addConnectionListener(connectionListener)
        Roster.getInstanceFor(connection).addRosterListener(rosterListener)
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection()
        return connection
    }

    private fun onAuthenticated(connection: XMPPConnection) {
        Timber.i("[CONNECTION] authenticated as %s", connection.user)
        connectionHolder.connection = connection
        LocalUserIdentity.jid = connection.user.asBareJid().toString()
        app.mailbox.attach(connection)
        EventBusPoster.postEvent(ConnectionStateEvent())
        rosterListener.requestRosterSync()
        GroupChatNetworkUtils.GroupListTask().execute()
        // Handed on as the application's conference service connection does (it binds the service when unbound).
        app.getConferenceManager()?.connectionListener?.takeIf { it.connection !== connection }?.let {
            connection.addConnectionListener(it)
            it.authenticated(connection, false)
        }
        app.channelRepository.let { channels -> channels.appIOScope.launch { syncBroadcastChannelsCoroutine(channels) } }
        try {
            app.olmService.publishOneTimeKeys(connection)
        } catch (e: Exception) {
            Timber.e("[OLM] topping up the one-time keys failed: %s", e.toString())
        }
        if (!settingsStore.isStanzaResendDisabled()) {
            triggerSendingWithDelay()
        }
    }

    /** Sends the unsent stanzas and messages again, two seconds from now. */
    fun triggerSendingWithDelay() {
        if (released) return
        worker.schedule({ app.messageProcessor.resendUnsent() }, 2, TimeUnit.SECONDS)
        worker.schedule({ app.channelRepository.sendUnsentEditsCoroutine() }, 2, TimeUnit.SECONDS)
    }

    /** Sends a stanza now, or keeps a message for after the next connect. */
    fun sendStanza(stanza: Stanza) {
        if (stanza is Message) {
            app.messageProcessor.mailerService.sendMessage(stanza)
        } else {
            connectionHolder.connection?.takeIf { it.isAuthenticated }?.sendStanza(stanza)
        }
    }

    /**
     * Closes the connection (announcing the user unavailable) without reconnecting by itself; optionally tells
     * the screens the connection is gone, and connects again.
     */
    fun disconnect(notify: Boolean, reconnect: Boolean) {
        connection?.let {
            ReconnectionManager.getInstanceFor(it).disableAutomaticReconnection()
            if (it.isConnected) it.disconnect()
            ReconnectionManager.getInstanceFor(it).enableAutomaticReconnection()
        }
        if (notify) EventBusPoster.postEvent(ConnectionLostEvent())
        if (reconnect) connectAsync()
    }

    /** Forgets the connection, so that the next connect starts a new session. */
    fun clearSession() {
        connection?.removeConnectionListener(connectionListener)
        connection = null
        connectionHolder.connection = null
    }

    /** Ends this manager for good (before a restore): no connection, no events. */
    fun release() {
        released = true
        val last = connection
        clearSession()
        last?.let {
            worker.execute {
                ReconnectionManager.getInstanceFor(it).disableAutomaticReconnection()
                if (it.isConnected) it.disconnect()
            }
        }
        listOf(this, app.messageProcessor, app.mailer.connectionSubscriber, app.mailer.readReceiptSubscriber).forEach {
            if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it)
        }
        worker.shutdown()
    }

    private fun sendPresence(mode: Presence.Mode) {
        val connection = connectionHolder.connection ?: return
        if (!connection.isAuthenticated) return
        try {
            connection.sendStanza(connection.stanzaFactory.buildPresenceStanza()
                .ofType(Presence.Type.available).setMode(mode).build())
        } catch (e: Exception) {
            Timber.e("[CONNECTION] presence not sent: %s", e.toString())
        }
    }

    /** The app came to the foreground: connect, and be available. */
    @Subscribe
    fun goLive(event: GoLiveEvent) {
        connectAsync()
        worker.execute { sendPresence(Presence.Mode.available) }
    }

    /** The app went to the background: shown as away until it disconnects. */
    @Subscribe
    fun goBackground(event: GoBackgroundEvent) {
        worker.execute { sendPresence(Presence.Mode.away) }
    }

    @Subscribe
    fun onEvent(event: ConnectionCheckEvent) {
        if (!connectionHolder.isConnected) connectAsync()
    }

    @Subscribe
    fun onEvent(event: PresenceChangeEvent) {
        worker.execute { sendPresence(if (SaltIMApplication.isForeground) Presence.Mode.available else Presence.Mode.away) }
    }

    @Subscribe
    fun onEvent(event: PresenceEvent) {
        worker.execute { sendPresence(Presence.Mode.available) }
    }

    @Subscribe
    fun onEvent(event: ReconnectRequest) {
        worker.execute { disconnect(false, true) }
    }

    /** The session is to be forgotten (its state was wiped): disconnect and start afresh on the next connect. */
    @Subscribe
    fun onEvent(event: MessageRequests.ClearMarker) {
        worker.execute {
            disconnect(false, false)
            clearSession()
        }
    }

    companion object {
        /** Connects the application's connection manager (the network came back). */
        @JvmStatic
        fun connect() {
            SaltIMApplication.instance.stanzaSender?.connectAsync()
        }

        /** Connects, building the connection manager first if the application has none yet. */
        @JvmStatic
        fun tryServiceStart() {
            val app = SaltIMApplication.instance
            app.initStanzaSender()
            app.stanzaSender?.connectAsync()
        }

        /** The connection was found not ready: while the app is in the foreground, connect again. */
        @JvmStatic
        fun notifyConnectionUnavailable() {
            if (SaltIMApplication.isForeground) connect()
        }
    }
}

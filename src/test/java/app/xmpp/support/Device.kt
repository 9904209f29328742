/*
 * Builds a receiving test device from the same repository and service classes the app wires, all
 * over the DaoSession it is given. Construction verifies with the portal through apiVerify to get
 * a jid and a password. signIn installs that account in AccountManager and the shared preferences.
 * startReceiving publishes one-time keys and opens an XMPP connection whose message stanzas feed
 * both the raw wire list and the mailbox. Each field is built from fields declared above it, so
 * their order matters.
 */
package app.xmpp.support

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import app.attachments.FileService
import app.attachments2.MessageRepository
import app.compose.state.ConferenceStateHolder
import app.db.stanza.UnsentStanzaRepository
import app.groupsync.KeyBackupRecipientResolver
import app.messaging.MailerService
import app.messaging.MessageEncryptor
import app.messaging.MpopService
import app.velvator.OutgoingVelvatorHandler
import app.xmpp.handlers.ChatEventHandler
import app.xmpp.handlers.IncomingBurnHandler
import app.xmpp.handlers.IncomingErrorHandlerDeps
import app.xmpp.handlers.IncomingGroupUpdateHandler
import app.xmpp.handlers.SettingsSyncHandler
import calls.events.actions.EventBusPoster
import chat.helpers.JidUtils
import chat.helpers.TextBuffer
import com.cascade.secure.R
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.api.service.DeliveryNotifierService
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.db.DaoSession
import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.service.OlmService
import coroutines.MainScope
import la.DeviceInfoProvider
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import preferences.PreferenceService
import repositories.AttachmentRepository
import repositories.CallRecordRepository
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import resources.ResourceService
import services.DeviceService
import java.util.Collections
import java.util.UUID

/**
 * One device: its own database, repositories and OLM account, built as the app's component builds them; its one-time
 * keys reach the portal through the app's portal client, signed as it. It shares the app's process: the signed-in
 * account (a later top-up of its keys goes out as whoever signed in last), the preferences (the key stock) and the event
 * bus (a message waiting for a peer's key is resent by the app's subscriber): it receives, it does not start chats.
 */
class Device(val user: String, passcode: String, val database: DaoSession,
    private val connections: MutableList<XMPPTCPConnection> = ArrayList()) {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The random suffix makes the id unique for each instance, for example "bob-" followed by a
     * UUID. It is also used as the XMPP resource.
     */
    val deviceId = "$user-${UUID.randomUUID()}"
    val jid: String
    val password: String
    /**
     * Built over the application context, so every device reads and writes the same preferences as
     * the app; values set here change what the app sees.
     */
    val preferences = PreferenceService(context)
    val groupRepository = GroupRepository(database.groupDao)
    val groupMemberRepository = GroupMemberRepository(database.groupMemberDao)
    val contactRepository = ContactRepository(database.contactDao, database.messageDao)
    val messageRepository = MessageRepository(database.messageDao, database.attachmentDao,
        database.broadcastMessageDao, groupRepository, contactRepository)
    val attachmentRepository = AttachmentRepository(database.attachmentDao)
    val callRecordRepository = CallRecordRepository(database.callDao, database.conferenceParticipantDao, database.contactDao)
    val accountRepository = OlmAccountRecordRepository(database.olmAccountRecordDao)
    val sessionRepository = OlmSessionRecordRepository(database.olmSessionRecordDao)
    val networkUtils = OlmNetworkUtils(sessionRepository, accountRepository)
    val preKeyManager = OlmPreKeyManager(messageRepository)
    val olmService = OlmService(accountRepository, sessionRepository, networkUtils, preKeyManager, preferences)
    val holder = XmppConnectionHolder()
    val mpopService = MpopService(preferences, contactRepository)
    val retentionPolicy = RetentionPolicy2(preferences)
    val unsentStanzaRepository = UnsentStanzaRepository(retentionPolicy, preferences)
    /**
     * Sends over whatever connection the holder has; the holder gets one only in startReceiving,
     * or from the app for alice.
     */
    val stanzaMailer = StanzaMailer(holder, unsentStanzaRepository, messageRepository)
    val mailerService = MailerService(stanzaMailer)
    val encryptor = MessageEncryptor(messageRepository, sessionRepository, networkUtils)
    val resolver = KeyBackupRecipientResolver(groupRepository, groupMemberRepository)
    val fileService = FileService(context, TextBuffer(), holder, PDFPreviewProvider(context), DeviceInfoProvider(),
        attachmentRepository, preferences)
    val velvator = OutgoingVelvatorHandler(messageRepository, attachmentRepository, fileService, mailerService,
        encryptor, resolver, groupRepository, contactRepository, mpopService)
    /**
     * This one scope is shared by the burn, group-update and error handlers below.
     */
    val scope = MainScope()
    /**
     * Receives nothing until attach hands it a connection in startReceiving.
     */
    val mailbox = Mailbox(olmService, messageRepository, attachmentRepository, callRecordRepository, mpopService,
        retentionPolicy,
        IncomingBurnHandler(scope, EventBusPoster, mpopService, contactRepository, callRecordRepository, messageRepository),
        IncomingGroupUpdateHandler(scope, ConferenceStateHolder(groupRepository), contactRepository,
            ResourceService(context), mpopService, groupMemberRepository, messageRepository),
        ChatEventHandler(groupRepository, EventBusPoster),
        SettingsSyncHandler(preferences),
        IncomingErrorHandlerDeps(scope, EventBusPoster, preferences, velvator, contactRepository, messageRepository, sessionRepository),
        DeliveryNotifierService(DeviceService(context)))

    init {
        // Written before the verify call, so the shared preferences already hold this device's id
        // when it is made.
        preferences.setString("deviceId", deviceId)
        // body!! throws if the reply has no body; the body is parsed as JSON carrying status, user
        // and pass.
        val reply = JSONObject(ApiUtils.apiVerify("""{"domain":"ACME","passcode":"$passcode"}""", passcode).body!!.string())
        // The assertion message is the whole reply, so a refused verify shows what the portal
        // answered.
        assertEquals(reply.toString(), "ok", reply.getString("status"))
        jid = reply.getString("user")
        password = reply.getString("pass")
    }

    /** Makes this device the app's signed-in account: the portal client then signs as it. */
    fun signIn() {
        val manager = AccountManager.get(context)
        val type = context.getString(R.string.account_id)
        // Removes every account of this type first, so this device's account is the only one and
        // the portal client signs as it.
        manager.getAccountsByType(type).forEach { manager.removeAccountExplicitly(it) }
        manager.addAccountExplicitly(Account(jid, type), password, null)
        preferences.setBoolean("setup_complete", true)
        preferences.setString("deviceId", deviceId)
        // The key stock is reset to 0 for the device that is now signed in.
        preferences.setInt(OlmService.KEY_STOCK, 0)
    }

    /** Uploads one-time keys as this device, then receives on a connection of its own. */
    fun startReceiving(): XMPPTCPConnection {
        // Signing in first makes the key upload below go out signed as this device.
        signIn()
        olmService.init()
        olmService.publishOneTimeKeys(null)
        val connection = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("localhost").setHost("localhost").setPort(5222)
            .setUsernameAndPassword(JidUtils.parseLocalpart(jid), password)
            .setResource(deviceId)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .build())
        // Keeps each message stanza exactly as it came off the wire, still encrypted, for tests to
        // inspect.
        connection.addSyncStanzaListener({ wire.add(it as Message) }, StanzaTypeFilter.MESSAGE)
        // The listener is registered before connecting so that no early message is missed.
        connection.connect().login()
        // Giving the holder this connection lets stanzaMailer and fileService send through it.
        holder.connection = connection
        mailbox.attach(connection)
        // Added to the list the test owns, which disconnects every connection in it after each
        // test.
        connections.add(connection)
        return connection
    }

    /**
     * Synchronized because the connection's listener adds stanzas on its own thread while the test
     * reads them from the test thread.
     */
    val wire: MutableList<Message> = Collections.synchronizedList(ArrayList())
}

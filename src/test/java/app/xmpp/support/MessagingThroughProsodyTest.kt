/*
 * Setup rebuilds alice's side. It loads the broker's meta.json from the local portal to initialise
 * PortalConfig, recreates the app database, builds alice's Device over it, and injects her
 * repositories, services, mailbox, message processor and a new mailer registered on the EventBus
 * into the application. Each test builds receiving devices, connects alice through the app's
 * stanza sender, posts a SendMessageRequest or drives a screen, and then polls the receiver's
 * database or the portal state file until the expected effect appears. Teardown releases the
 * stanza sender, disconnects every connection collected in connections, and unregisters the mailer
 * and processor from the bus.
 */
package app.xmpp.support

import android.accounts.Account
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import com.fenvotor.saltim.media.camera.CameraActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ph.EncryptedInputStream
import com.cascade.secure.R
import android.accounts.AccountManager
import android.content.Context
import android.preference.PreferenceManager
import app.burn.BurnManager
import app.recipients.RecipientLookup
import app.velvator.UnsentMessageHandler
import calls.events.actions.MessageRequests
import chat.helpers.JidUtils
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.DaoMaster
import com.fenvotor.saltim.db.DaoSession
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import config.PortalConfig
import config.RuntimeConfig
import extensions.BurnExtension
import events.ResendPreKeyRequest
import extensions.ExtensionProviders
import mpop.MpopSender
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import repositories.ContactGroupIndex
import repositories.RosterCircleRepository
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Chat messages between accounts through the Prosody and portal servers of stubs/servers.sh. The application
 * is alice's device: its connection manager, mailer and mailbox, over the app's database. Bob and carol are
 * receiving devices built from the same classes over databases of their own, each on its own XMPP
 * connection; their one-time keys reach the portal through the app's own portal client, signed as them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class MessagingThroughProsodyTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Devices built with this list add their connections to it, so that disconnect can close them
     * all after each test.
     */
    private val connections = ArrayList<XMPPTCPConnection>()
    private lateinit var app: SaltIMApplication
    private lateinit var alice: Device

    /**
     * Deleting the file gives each device an empty database. IdentityScopeType.None turns off
     * greenDAO's entity cache, so each loadAll reads current rows, which the polling in waitFor
     * depends on.
     */
    private fun database(name: String): DaoSession {
        context.deleteDatabase(name)
        return DaoMaster(DaoMaster.DevOpenHelper(context, name).writableDb).newSession(IdentityScopeType.None)
    }

    /**
     * Checks the condition every 200 ms until the deadline; with the default of 40 seconds, that
     * deadline is 40,000 ms after the call. The condition is checked before the deadline, so a
     * condition that is already true passes at once. On timeout, check throws
     * IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, seconds: Int = 40, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(200)
        }
    }

    @Before
    fun signInAlice() {
        app = SaltIMApplication.instance
        ShadowLog.stream = System.out
        // Planted only when no tree exists yet, because Timber's trees stay in place across tests
        // in one process.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // Registers the app's stanza extension providers so that incoming stanzas carrying them
        // can be parsed.
        ExtensionProviders.register()
        // The broker's details, as the app's broker task installs them.
        val meta = JSONObject(OkHttpClient().newCall(Request.Builder().url("https://localhost:8443/ACME/meta.json").build())
            .execute().body!!.string())
        // Turns the JSON array of fingerprints into a list, keeping their order.
        val spkis = meta.getJSONArray("SPKI_FINGERPRINTS").let { a -> (0 until a.length()).map { a.getString(it) } }
        PortalConfig.init(RuntimeConfig("ACME", meta.getString("PORTAL_HOST"), meta.getString("XMPP_HOST"),
            meta.getString("XMPP_DOMAIN"), "conference." + meta.getString("XMPP_HOST"), "conference." + meta.getString("XMPP_HOST"),
            meta.getString("XMPP_HOST"), meta.getString("TURN_HOST"), null, null, spkis), context)
        PreferenceManager.getDefaultSharedPreferences(context).edit().commit()

        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        // Alice's device runs over the app's own DaoSession, so the app and her device share one
        // database.
        alice = Device("alice", "111111", AppDatabase.getDaoSession(), connections)
        // The application's component, for alice's device.
        app.preferenceService = alice.preferences
        app.xmppConnectionService = alice.holder
        app.contactRepository = alice.contactRepository
        app.groupRepository = alice.groupRepository
        app.messageRepository = alice.messageRepository
        app.rosterCircleRepository = RosterCircleRepository(AppDatabase.getRosterCircleDao())
        app.olmService = alice.olmService
        app.mailbox = alice.mailbox
        app.messageProcessor = MessageProcessor(alice.messageRepository,
            UnsentMessageHandler(alice.scope, alice.mailerService, alice.velvator, alice.preferences, alice.retentionPolicy,
                alice.unsentStanzaRepository, alice.messageRepository),
            alice.unsentStanzaRepository, alice.mailerService, alice.scope)
        // Alice's mailer on the bus in place of the component's, as the application registers its own.
        EventBus.getDefault().unregister(app.mailer)
        app.mailer = Mailer(alice.velvator, alice.messageRepository, alice.holder, alice.preKeyManager,
            MpopSender(alice.mpopService, alice.mailerService), alice.callRecordRepository,
            ConnectionSubscriber(alice.velvator, alice.mailerService, alice.messageRepository),
            ReadReceiptSubscriber(alice.messageRepository, alice.mailerService, alice.preferences))
        EventBus.getDefault().register(app.mailer)
    }

    /** Connects alice's app, as the application does once it has an account and the broker's details. */
    private fun connectAlice() {
        // Makes alice the signed-in account again, because starting a receiving device signs that
        // device in and replaces her.
        alice.signIn()
        // Releases any earlier sender so that initStanzaSender builds a fresh one for alice's
        // account.
        app.stanzaSender?.release()
        app.stanzaSender = null
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()
        waitFor("alice's connection") { alice.holder.isConnected }
    }

    @After
    fun disconnect() {
        app.stanzaSender?.release()
        app.stanzaSender = null
        connections.forEach { it.disconnect() }
        // Unregisters only what is still on the bus, since a test may have left either one off.
        listOf(app.mailer, app.messageProcessor).forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
    }

    /**
     * Only the recipient list and the body are filled in; every other argument is passed as null
     * or false.
     */
    private fun send(to: String, body: String) = EventBus.getDefault().post(MessageRequests.SendMessageRequest(
        arrayListOf(to), body, null, null, null, null, null, null, null, false, null, null, null, null, false, null, null, false, null))

    /**
     * Returns the first incoming row with exactly this body, or null if there is none yet or it
     * has been burned.
     */
    private fun received(device: Device, body: String) =
        device.messageRepository.messageDao.loadAll().firstOrNull { it.body == body && !it.outgoing }

    @Test
    fun textMessageArrivesEncryptedStoredAndUnread() {
        // Bob starts receiving before alice connects, so his one-time keys are already on the
        // portal when she encrypts to him.
        val bob = Device("bob", "222222", database("bob-db"), connections)
        bob.startReceiving()
        connectAlice()

        send(bob.jid, "hello bob")

        waitFor("bob's copy") { received(bob, "hello bob") != null }
        val message = received(bob, "hello bob")!!
        assertEquals(alice.jid, message.related_jid)
        // The single message is bob's only unread one.
        assertEquals(1L, bob.messageRepository.getUnreadCount())
        val onWire = bob.wire.first { it.stanzaId == message.packet_id }
        // The wire body must carry the encrypted prefix and not the plaintext; the assertion
        // message prints the body that was sent.
        assertTrue(onWire.body, onWire.body.startsWith("?OLM:0:"))
        assertFalse(onWire.body.contains("hello bob"))
        // Alice's row is marked sent once the server acknowledged the stanza.
        waitFor("alice's row sent") { alice.messageRepository.findByPacketId(message.packet_id)?.sent_time != null }
        // The receiving device tells the portal of the delivery.
        waitFor("the delivery ping") {
            val events = JSONObject(File("target/servers/portal-state.json").readText()).getJSONArray("events")
            (0 until events.length()).any { events.getJSONObject(it).run { optString("kind") == "delivery" && optString("packet_id") == message.packet_id } }
        }
    }

    @Test
    fun burnDeletesTheMessageOnTheOtherSide() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        bob.startReceiving()
        connectAlice()
        send(bob.jid, "burn me")
        waitFor("bob's copy") { received(bob, "burn me") != null }
        val packetId = received(bob, "burn me")!!.packet_id

        // The burn targets the packet id that bob's stored copy carries.
        burnManager().sendBurnStanza(BurnExtension.Builder().apply { burnType = "message"; id = packetId }.build(), bob.jid, null)

        waitFor("the burn") { received(bob, "burn me") == null }
    }

    @Test
    fun unsentStanzaIsResentAfterReconnect() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        bob.startReceiving()
        connectAlice()
        send(bob.jid, "offline burn target")
        waitFor("bob's copy") { received(bob, "offline burn target") != null }
        val packetId = received(bob, "offline burn target")!!.packet_id

        // Drops alice's connection while her app stays set up, so the next outgoing stanza cannot
        // be sent.
        app.stanzaSender!!.disconnect(false, false)
        waitFor("alice offline") { !alice.holder.isConnected }
        burnManager().sendBurnStanza(BurnExtension.Builder().apply { burnType = "message"; id = packetId }.build(), bob.jid, null)
        // While she is offline, the burn must be stored as exactly one unsent stanza.
        assertEquals(1, alice.unsentStanzaRepository.getAllValidUnsentStanzas().size)
        // Waits a second so that a burn wrongly sent while offline would have time to show up at
        // bob's side.
        Thread.sleep(1000)
        assertNotNull("nothing reaches bob while alice is offline", received(bob, "offline burn target"))

        // Reconnecting must send the stored burn and then empty the unsent store.
        app.stanzaSender!!.connectAsync()

        waitFor("the resent burn") { received(bob, "offline burn target") == null }
        waitFor("the unsent store emptied") { alice.unsentStanzaRepository.getAllValidUnsentStanzas().isEmpty() }
    }

    @Test
    fun groupMessageReachesEveryMember() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        val carol = Device("carol", "333333", database("carol-db"), connections)
        bob.startReceiving()
        carol.startReceiving()
        val team = "gchat-team@conference.localhost"
        // The group and its members exist only in alice's database, and alice herself is listed as
        // a member.
        alice.groupRepository.insertGroup(Group2().apply { jid = team; name = "Team"; joined = true; admin = true })
        listOf(alice.jid, bob.jid, carol.jid).forEach { member ->
            alice.groupMemberRepository.insertMember(GroupMember().apply { jid = member; group_jid = team; hasLeft = false })
        }
        connectAlice()

        send(team, "hello team")

        for (member in listOf(bob, carol)) {
            waitFor("${member.user}'s copy") { received(member, "hello team") != null }
            val message = received(member, "hello team")!!
            assertEquals(team, message.group_jid)
            assertEquals(alice.jid, message.related_jid)
        }
        // Equal correlation ids show that both copies came from one send to the group.
        assertEquals(received(bob, "hello team")!!.correlation_id, received(carol, "hello team")!!.correlation_id)
    }

    @Test
    fun aPhotoFromTheCameraScreenReachesBobAndOpens() {
        val bob = Device("bob", "222222", database("bob-db"))
        bob.startReceiving()
        connectAlice()
        // Registers the jpg type so the camera screen can resolve the photo's MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val photo = File(context.cacheDir, "capture.jpg")
        // An 8 by 8 bitmap; its width is checked again after download and decryption.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val camera = Robolectric.buildActivity(CameraActivity::class.java, Intent(context, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_IMAGE, Uri.fromFile(photo)).putExtra(CameraActivity.EXTRA_CONTACT_JID, bob.jid)).setup().get()
        camera.findViewById<EditText>(R.id.caption).setText("the view")
        camera.findViewById<View>(R.id.send_button).performClick()
        // The camera screen finishing is taken as the sign that sending the photo was handed off.
        PortalDevice.awaitOnMain { camera.isFinishing }

        // Waits for the attachment id as well as the caption, because the caption can be stored
        // before the attachment link.
        waitFor("bob's copy") { received(bob, "the view")?.attachment_id != null }
        // Bob's viewer gets the file from the upload service and decrypts it with the key the message carried.
        val attachment = bob.attachmentRepository.getAttachment(received(bob, "the view")!!.attachment_id)!!
        val download = OkHttpClient().newCall(Request.Builder().url(attachment.url).build()).execute()
        assertTrue(download.toString(), download.isSuccessful)
        // Decrypts the download stream with the key from bob's attachment row, then decodes the
        // result back into an 8 pixel wide image.
        val picture = EncryptedInputStream(download.body!!.byteStream(), attachment.key.toCharArray()).use { BitmapFactory.decodeStream(it) }
        assertEquals(8, picture.width)
    }

    /**
     * Bob's one-time keys run out twice (the portal hands out his last ones, and alice's session with him is dropped,
     * as an error from his device drops it): each time alice's message waits, and his next announcement of new keys
     * on his node sends it once.
     */
    @Test
    fun aMessageWaitingForKeysGoesOutOnceEachTimeTheContactAnnouncesNewOnes() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        val bobConnection = bob.startReceiving()
        connectAlice()
        // Builds bob's key node id from his jid and the XMPP host. For example, "bob@localhost"
        // becomes "bob_at_localhost@" followed by the host.
        val nodeId = bob.jid.replaceFirst("@", "_at_") + "@" + PortalConfig.getXmppHost()
        // Reuses the node if it already exists, otherwise creates it on bob's connection.
        val node = bob.preKeyManager.getNodeForId(nodeId, bobConnection) ?: PubSubManager.getInstanceFor(bobConnection).createNode(nodeId)
        val resends = CopyOnWriteArrayList<String>()
        // Records the jid of each ResendPreKeyRequest posted while it is registered.
        val counter = object { @Subscribe fun onEvent(event: ResendPreKeyRequest) { resends += event.jid } }
        EventBus.getDefault().register(counter)
        for (round in 1..2) {
            // Drains bob's one-time keys by fetching them until the portal answers without
            // success; use closes each response.
            while (ApiUtils.apiOlmOtkGet(bob.jid).use { it.isSuccessful }) Unit
            // Dropping alice's session with bob forces her to need a fresh key for the next
            // message.
            alice.sessionRepository.loadByJid(bob.jid)?.let { alice.sessionRepository.delete(it) }
            send(bob.jid, "round $round")
            // Waits until alice's awaiting list has an entry that starts with bob's jid followed
            // by "::".
            waitFor("alice waiting for bob's keys") { SettingsStore.getStringSet2("awaiting_otk_jids").orEmpty().any { it.startsWith(bob.jid + "::") } }
            // Bob signs in so his key upload is signed as him, and alice signs in again afterwards
            // so later portal calls are signed as her.
            bob.signIn()
            bob.olmService.publishOneTimeKeys(null)
            alice.signIn()
            // Bob's node event is what makes the waiting message go out.
            bob.preKeyManager.sendNodeEvent(node)
            waitFor("bob's copy") { received(bob, "round $round") != null }
        }
        // The pause gives any extra resend time to arrive before counting; exactly two are
        // expected, one for each round.
        Thread.sleep(1000)
        EventBus.getDefault().unregister(counter)
        assertEquals(2, resends.size)
    }

    /**
     * Builds a BurnManager from alice's parts, so burns go out through her stanza mailer and her
     * connection.
     */
    private fun burnManager() = BurnManager(JidUtils, alice.mpopService, alice.contactRepository, alice.mailerService,
        RecipientLookup(alice.messageRepository), alice.preferences, ContactGroupIndex(AppDatabase.getConferenceParticipantDao()),
        alice.callRecordRepository, alice.groupRepository, alice.messageRepository, alice.stanzaMailer, alice.resolver)
}

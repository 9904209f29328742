package je

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.dimens.AppComponent
import app.call.CallSignalSender
import app.call.CallThreadHolder
import app.call.VideoCaptureService
import app.call.VideoContextService
import app.call.WebRtcCallService
import app.callinfo.CallLayoutHelper
import app.signaling.CallMessage
import app.voip.state.HoldTonePlayer
import com.fenvotor.saltim.calls.audio.CallAudioManager
import com.fenvotor.saltim.calls.events.WakeLockHolder
import com.fenvotor.saltim.calls.model.CallStatus
import com.fenvotor.saltim.db.AppDatabase
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import app.xmpp.support.XmppConnectionHolder
import callstate.MuteStateChangedEvent
import ee.CallStateChangedEvent
import ge.RendererVideoSink
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import preferences.PreferenceService
import repositories.CallRecordRepository
import signaling.MingleExtension
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A one-to-one call from alice's chat with bob (the signed-in app, with the settings of its hello: MPOP on, so the
 * call goes to each of bob's jids) to bob's call engine on a connection of its own to Prosody (stubs/servers.sh):
 * the signals travel through the server, the call connects on both sides, hold reaches the other side, mute is
 * applied, and the hang-up ends and logs the call on both. The other way round, bob's app answers a video call of
 * alice's engine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class OneToOneCallTest {

    /** The call screens, as far as the engine asks for them. */
    class Screens : CallPresenter {
        val shown: MutableList<String> = Collections.synchronizedList(ArrayList())
        override fun showOutgoingCall(call: PeerConnectionHelper.CallInfo) { shown += "outgoing" }
        override fun showIncomingCall(call: PeerConnectionHelper.CallInfo) { shown += "incoming ${call.jid}" }
        override fun showOngoingCall(call: PeerConnectionHelper.CallInfo) { shown += "ongoing" }
        override fun dismissCall(call: PeerConnectionHelper.CallInfo) { shown += "dismissed" }
    }

    class Side(val helper: PeerConnectionHelper, val screens: Screens, val connection: XMPPTCPConnection)

    /** Every call state posted, in order (both sides post to the one bus of this process). */
    class States {
        val seen = CopyOnWriteArrayList<String>()

        @Subscribe
        fun onEvent(event: CallStateChangedEvent) {
            event.state?.let { seen += it }
        }
    }

    private val states = States()
    private val app get() = SaltIMApplication.instance
    private val sides = ArrayList<Side>()

    @Before
    fun setUp() {
        EventBus.getDefault().register(states)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(states)
        sides.forEach { it.helper.shutdown(); it.connection.disconnect() }
        PortalDevice.closeConnection()
    }

    @Test
    fun aCallFromTheChatConnectsBothSidesHoldsAndIsLoggedWhenHungUp() {
        val bob = side(app, "bob", "bob-secret-2")
        val chat = chatWithBob(R.id.launch_voip_call, Manifest.permission.RECORD_AUDIO)
        shadowOf(chat).clickMenuItem(R.id.launch_voip_call)
        val alice = (app.generatedComponent() as AppComponent).peerConnectionHelper
        waitFor("the call screen opens") { shadowOf(app).nextStartedActivity?.component?.className == CallActivity::class.java.name }

        // The engine shows each screen after the state it reports, on its own thread: the waits include both.
        waitFor("bob's phone rings") { bob.helper.currentCall?.status == CallStatus.RECEIVED_INITIATE && bob.screens.shown.isNotEmpty() }
        assertEquals("incoming alice@localhost", bob.screens.shown.first())
        waitFor("alice hears it ring") { alice.currentCall?.status == CallStatus.RECEIVED_INITIATE_ACK }

        // What the call screen's answer button does (CallActivity.userPressedAnswer).
        bob.helper.resetCall()

        waitFor("both connected") {
            alice.currentCall?.status == CallStatus.IN_PROGRESS &&
                bob.helper.currentCall?.status == CallStatus.IN_PROGRESS && bob.screens.shown.contains("ongoing")
        }
        assertNotNull(alice.callInfo)
        assertTrue(alice.callInfo!!.startTime > 0)

        // The mute request CallManager applies: the flag the notification shows, and the state event.
        bob.helper.currentCall!!.muted = true
        assertTrue(bob.helper.callInfo!!.muted)
        assertEquals(true, EventBus.getDefault().getStickyEvent(MuteStateChangedEvent::class.java)?.isMuted)

        alice.onHold(true)
        waitFor("bob sees the hold") { states.seen.contains(CallStatus.CONTACT_HELD) }
        assertTrue(states.seen.contains(CallStatus.YOU_HELD))

        // What the end button sends (HangupEvent -> CallManager).
        alice.endP2PCall()
        waitFor("bob's side ended") { bob.helper.currentCall == null && states.seen.contains(CallStatus.CONTACT_TERMINATED) }
        assertEquals(null, alice.currentCall)

        val log = AppDatabase.getCallDao().loadAll()
        assertEquals(2, log.size)
        assertEquals(setOf("bob@localhost", "alice@localhost"), log.map { it.contact_jid }.toSet())
        assertTrue(log.single { it.contact_jid == "bob@localhost" }.outgoing)
        assertFalse(log.single { it.contact_jid == "alice@localhost" }.outgoing)
        assertTrue(log.none { it.missed })
    }

    /**
     * A video call from the chat's Video item; bob answers it, both sides connect with alice's video call
     * screen showing both views (the WebRTC stand-in carries no media), and her hang-up ends both.
     */
    @Test
    fun aVideoCallFromTheChatConnectsOnTheVideoScreenAndTheHangUpEndsBoth() {
        val bob = side(app, "bob", "bob-secret-2")
        shadowOf(chatWithBob(R.id.launch_video_call, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
            .clickMenuItem(R.id.launch_video_call)
        val alice = (app.generatedComponent() as AppComponent).peerConnectionHelper
        var started: Intent? = null
        waitFor("the call screen opens") { shadowOf(app).nextStartedActivity?.also { started = it }?.component?.className == CallActivity::class.java.name }
        val screen = Robolectric.buildActivity(CallActivity::class.java, started).setup().get()
        waitFor("bob's phone rings") { bob.helper.currentCall?.status == CallStatus.RECEIVED_INITIATE && bob.screens.shown.isNotEmpty() }
        assertTrue(bob.helper.callInfo!!.isVideo)
        capturesIntoTheOwnPreview(screen, alice)

        // What bob's incoming video screen's answer button does (CallActivity.userPressedAnswer).
        bob.helper.resetCall()
        connectsOnTheVideoScreenAndEndsBoth(alice, bob.helper, screen, preview = true) {
            capturesIntoTheOwnPreview(screen, alice)
            assertTrue(alice.currentCall!!.peerConnection!!.senders.any { it.track() === alice.currentCall!!.videoTrack })
            screen.findViewById<View>(R.id.end_button).performClick()
        }
    }

    /** The caller's camera captures, and the call's camera track feeds [screen]'s own preview (top_video_view). */
    private fun capturesIntoTheOwnPreview(screen: CallActivity, caller: PeerConnectionHelper) {
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        assertEquals(true, screen.videoCaptureService.videoCapturer?.field("capturing"))
        val sink = screen.field("localVideoSink") as RendererVideoSink
        assertSame(screen.findViewById<View>(R.id.top_video_view), sink.target)
        assertTrue((caller.currentCall!!.videoTrack!!.field("sinks") as List<*>).contains(sink))
    }

    /**
     * Bob (the app) answers alice's video call on his incoming video screen, opened from the ringing
     * notification; both connect with his video call screen showing, and her hang-up ends his call.
     */
    @Test
    fun bobAnswersAVideoCallOnTheIncomingVideoScreenAndHerHangUpEndsIt() {
        PortalDevice.signIn("222222")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
        PortalDevice.openConnected()
        val alice = side(app, "alice", "alice-secret-1")
        alice.helper.startCall("bob@localhost", true)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("bob's phone rings") { notifications.getNotification(6) != null }
        assertEquals(app.getString(R.string.video_call_incoming), shadowOf(notifications.getNotification(6)).contentText)
        val incoming = shadowOf(notifications.getNotification(6).fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(CallActivity::class.java, incoming).setup().get()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.answer_button, R.id.status_text).map { screen.findViewById<View>(it).visibility })
        screen.findViewById<View>(R.id.answer_button).performClick()
        // His camera stays off until he turns it on: the screen shows her view alone, then his preview over it.
        connectsOnTheVideoScreenAndEndsBoth(alice.helper, app.peerConnectionHelper, screen, preview = false) {
            screen.findViewById<View>(R.id.video_button).performClick()
            showsTheVideoViews(screen, preview = true)
            alice.helper.endP2PCall()
        }
    }

    /**
     * A call signal and a conference signal of a kind this version does not know (a newer app's) are ignored: bob's
     * connection stays up, and alice's next call rings him.
     */
    @Test
    fun signalsOfAnUnknownKindAreIgnoredAndTheNextCallRings() {
        PortalDevice.signIn("222222")
        PortalDevice.openConnected()
        val alice = side(app, "alice", "alice-secret-1")
        for ((element, attribute) in listOf(CallMessage.ELEMENT to "action", MingleExtension.ELEMENT to "type")) {
            alice.connection.sendStanza(MessageBuilder.buildMessage().to("bob@localhost").ofType(Message.Type.headline)
                .addExtension(StandardExtensionElement.builder(element, CallMessage.NAMESPACE).addAttribute(attribute, "TRANSFER").build())
                .build())
        }
        alice.helper.startCall("bob@localhost", false)
        waitFor("bob's phone rings") { app.peerConnectionHelper.currentCall?.status == CallStatus.RECEIVED_INITIATE }
        alice.helper.endP2PCall()
        waitFor("bob's side ended") { app.peerConnectionHelper.currentCall == null }
    }

    /** [caller] and [callee] connect with [screen] showing the ongoing video call, the own [preview] or not; [hangUp] ends both and the screen. */
    private fun connectsOnTheVideoScreenAndEndsBoth(caller: PeerConnectionHelper, callee: PeerConnectionHelper, screen: CallActivity,
                                                    preview: Boolean, hangUp: () -> Unit) {
        waitFor("both connected") { caller.currentCall?.status == CallStatus.IN_PROGRESS && callee.currentCall?.status == CallStatus.IN_PROGRESS }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.call_status_ongoing), screen.findViewById<TextView>(R.id.call_status).text.toString())
        showsTheVideoViews(screen, preview)
        // Once answered, no Answer button and no "Incoming video call" line.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.answer_button, R.id.status_text).map { screen.findViewById<View>(it).visibility })

        hangUp()
        waitFor("both ended") { caller.currentCall == null && callee.currentCall == null && screen.isFinishing }
    }

    /** The other side's view fills [screen]; the own preview is the small view over it, or gone. */
    private fun showsTheVideoViews(screen: CallActivity, preview: Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val (root, other, own) = listOf(R.id.root, R.id.bottom_video_view, R.id.top_video_view).map { screen.findViewById<View>(it) }
        assertEquals(listOf(View.VISIBLE, root.width, root.height), listOf(other.visibility, other.width, other.height))
        assertEquals(if (preview) View.VISIBLE else View.GONE, own.visibility)
        if (preview) assertTrue(own.width in 1 until root.width / 2)
    }

    /** Alice's app in front: its hello brings the account's settings, its connection the roster with bob; her chat with him. */
    private fun chatWithBob(item: Int, vararg permissions: String): SingleConversationActivity {
        PortalDevice.signIn("111111")
        shadowOf(app).grantPermissions(*permissions)
        PortalDevice.openConnected()
        PortalDevice.awaitOnMain { PreferenceService(app).isMPopEnabled && app.contactRepository.getContact("bob@localhost") != null }
        val chat = Robolectric.buildActivity(SingleConversationActivity::class.java, Intent(app, SingleConversationActivity::class.java)
            .putExtra(SingleConversationActivity.Launcher.EXTRA_JID, "bob@localhost")).setup().get()
        val bar = chat.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        assertTrue(bar.menu.findItem(item).isVisible)
        return chat
    }

    private fun side(context: Context, user: String, password: String) = Companion.side(context, user, password).also { sides += it }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting until $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()

        /** A call engine as the app's component builds it, its signals sent on [holder]'s connection. */
        fun engine(context: Context, holder: XmppConnectionHolder, screens: CallPresenter): PeerConnectionHelper {
            val preferences = PreferenceService(context)
            val videoContext = VideoContextService()
            val videoCapture = VideoCaptureService(context, videoContext)
            return PeerConnectionHelper(
                CallSignalSender(holder),
                CallThreadHolder(CallLayoutHelper()),
                PeerConnectionClient(context, preferences, videoContext, videoCapture),
                WebRtcCallService(preferences, videoCapture),
                videoCapture,
                CallRecordRepository(AppDatabase.getCallDao(), AppDatabase.getConferenceParticipantDao(), AppDatabase.getContactDao()),
                WakeLockHolder(context),
                CallAudioManager(context),
                HoldTonePlayer(),
                screens
            )
        }

        /** [user]'s call engine on a connection of its own to Prosody, as another device's app runs it. */
        fun side(context: Context, user: String, password: String): Side {
            val holder = XmppConnectionHolder()
            val screens = Screens()
            val helper = engine(context, holder, screens)
            // Built after the engine, as the app's connection manager builds it, and handed to the holder once
            // logged in.
            val connection = XMPPTCPConnection(
                XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain("localhost")
                    .setHost("localhost")
                    .setPort(5222)
                    .setUsernameAndPassword(user, password)
                    .setResource("test-$user")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build()
            )
            connection.connect().login()
            holder.connection = connection
            return Side(helper, screens, connection)
        }
    }
}

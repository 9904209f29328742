package je

import android.content.Context
import app.call.CallSignalSender
import app.call.CallThreadHolder
import app.call.VideoCaptureService
import app.call.VideoContextService
import app.call.WebRtcCallService
import app.callinfo.CallLayoutHelper
import app.voip.state.HoldTonePlayer
import com.fenvotor.saltim.calls.audio.CallAudioManager
import com.fenvotor.saltim.calls.events.WakeLockHolder
import com.fenvotor.saltim.calls.model.CallStatus
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.CallDao
import app.xmpp.support.XmppConnectionHolder
import callstate.MuteStateChangedEvent
import ee.CallStateChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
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
import preferences.PreferenceService
import repositories.CallRecordRepository
import java.io.File
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A one-to-one call between alice and bob, each with the app's call engine on a connection of their own to
 * Prosody (stubs/servers.sh): the signals travel through the server, the call connects on both sides, hold
 * reaches the other side, mute is
 * applied, and the hang-up ends and logs the call on both.
 */
@RunWith(RobolectricTestRunner::class)
class OneToOneCallTest {

    /** The call screens, as far as the engine asks for them. */
    private class Screens : CallPresenter {
        val shown: MutableList<String> = Collections.synchronizedList(ArrayList())
        override fun showOutgoingCall(call: PeerConnectionHelper.CallInfo) { shown += "outgoing" }
        override fun showIncomingCall(call: PeerConnectionHelper.CallInfo) { shown += "incoming ${call.jid}" }
        override fun showOngoingCall(call: PeerConnectionHelper.CallInfo) { shown += "ongoing" }
        override fun dismissCall(call: PeerConnectionHelper.CallInfo) { shown += "dismissed" }
    }

    private class Side(val helper: PeerConnectionHelper, val screens: Screens, val connection: XMPPTCPConnection)

    /** Every call state posted, in order (both sides post to the one bus of this process). */
    class States {
        val seen = CopyOnWriteArrayList<String>()

        @Subscribe
        fun onEvent(event: CallStateChangedEvent) {
            event.state?.let { seen += it }
        }
    }

    private val states = States()
    private lateinit var alice: Side
    private lateinit var bob: Side
    private lateinit var callDao: CallDao

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "device-1")
        callDao = AppDatabase.getCallDao()
        EventBus.getDefault().register(states)
        alice = side(context, "alice", "alice-secret-1")
        bob = side(context, "bob", "bob-secret-2")
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(states)
        for (side in listOf(alice, bob)) {
            side.helper.shutdown()
            side.connection.disconnect()
        }
    }

    @Test
    fun aCallConnectsBothSidesHoldsAndIsLoggedWhenHungUp() {
        alice.helper.startCall("bob@localhost", false)
        assertEquals("outgoing", alice.screens.shown.first())

        // The engine shows each screen after the state it reports, on its own thread: the waits include both.
        waitFor("bob's phone rings") { bob.helper.currentCall?.status == CallStatus.RECEIVED_INITIATE && bob.screens.shown.isNotEmpty() }
        assertEquals("incoming alice@localhost", bob.screens.shown.first())
        waitFor("alice hears it ring") { alice.helper.currentCall?.status == CallStatus.RECEIVED_INITIATE_ACK }

        // What the call screen's answer button does (CallActivity.userPressedAnswer).
        bob.helper.resetCall()

        waitFor("both connected") {
            alice.helper.currentCall?.status == CallStatus.IN_PROGRESS && alice.screens.shown.contains("ongoing") &&
                bob.helper.currentCall?.status == CallStatus.IN_PROGRESS && bob.screens.shown.contains("ongoing")
        }
        assertNotNull(alice.helper.callInfo)
        assertTrue(alice.helper.callInfo!!.startTime > 0)

        // The mute request CallManager applies: the flag the notification shows, and the state event.
        bob.helper.currentCall!!.muted = true
        assertTrue(bob.helper.callInfo!!.muted)
        assertEquals(true, EventBus.getDefault().getStickyEvent(MuteStateChangedEvent::class.java)?.isMuted)

        alice.helper.onHold(true)
        waitFor("bob sees the hold") { states.seen.contains(CallStatus.CONTACT_HELD) }
        assertTrue(states.seen.contains(CallStatus.YOU_HELD))

        // What the end button sends (HangupEvent -> CallManager).
        alice.helper.endP2PCall()
        waitFor("bob's side ended") { bob.helper.currentCall == null && states.seen.contains(CallStatus.CONTACT_TERMINATED) }
        assertEquals(null, alice.helper.currentCall)

        val log = callDao.loadAll()
        assertEquals(2, log.size)
        assertEquals(setOf("bob@localhost", "alice@localhost"), log.map { it.contact_jid }.toSet())
        assertTrue(log.single { it.contact_jid == "bob@localhost" }.outgoing)
        assertFalse(log.single { it.contact_jid == "alice@localhost" }.outgoing)
        assertTrue(log.none { it.missed })
    }

    private fun side(context: Context, user: String, password: String): Side {
        val preferences = PreferenceService(context)
        val holder = XmppConnectionHolder()
        val videoContext = VideoContextService()
        val videoCapture = VideoCaptureService(context, videoContext)
        val screens = Screens()
        val helper = PeerConnectionHelper(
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

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting until $what")
            Thread.sleep(50)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() {
            val process = ProcessBuilder("bash", File("stubs/servers.sh").absolutePath, "start")
                .redirectErrorStream(true)
                .start()
            process.inputStream.readBytes()
            check(process.waitFor() == 0) { "stubs/servers.sh start failed" }
        }
    }
}

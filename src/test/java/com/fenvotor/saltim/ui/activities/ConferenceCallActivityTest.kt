package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.groupsync.GroupChatNetworkUtils
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.calls.model.CallStatus
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.voip.FocusAgentTakeoverIq
import com.fenvotor.saltim.voip.Peer
import je.OneToOneCallTest
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import signaling.MingleExtension
import signaling.MingleExtension.SignalType
import java.time.Duration
import java.util.Collections
import java.util.UUID

/**
 * Bob (the app) answers alice's conference from the incoming screen. He enters her room and calls her there,
 * and their link connects; no focus component exists here and no media flows, so that is as far as it goes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ConferenceCallActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /** The call engines of other users' devices that called the app. */
    private val callers = ArrayList<OneToOneCallTest.Side>()

    @After
    fun disconnect() {
        callers.forEach { it.helper.shutdown(); it.connection.disconnect() }
        PortalDevice.closeConnection()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val conference get() = SaltIMApplication.instance.getConferenceManager()!!

    @Test
    fun bobAnswersFromTheIncomingScreenAndTheirLinkConnects() {
        signInBob()
        // Alice's app makes a room for both, describes its members and invites bob (ConferenceCallInfo.join).
        val alice = Device("alice", "alice-secret-1")
        val room = alice.invite()
        val screen = answer()

        // Bob enters the room and calls alice there; her app offers the link (Peer), his answers, and both ends connect
        // over the WebRTC stand-in, with no media.
        link(alice, room)
        // His screen names the host as her app describes her: by her bare jid.
        assertEquals("alice@localhost", screen.findViewById<TextView>(R.id.caller_name).text.toString())
        // His microphone opens on the link; his mute button closes it.
        val bobsLink = conference.activeConference!!.peers.values.single()
        PortalDevice.awaitOnMain { bobsLink.audioTrack.enabled() }
        screen.findViewById<View>(R.id.mute_button).performClick()
        assertFalse(bobsLink.audioTrack.enabled())
    }

    /**
     * Alice ends her conference for all (her app destroys its room); bob's screen shows it and closes, his
     * ongoing notification goes, and he is in a conference no more: her next conference rings him.
     */
    @Test
    fun endForAllClosesBobsScreenAndHerNextConferenceRingsHim() {
        signInBob()
        val alice = Device("alice", "alice-secret-1")
        val room = alice.invite()
        val screen = answer()
        PortalDevice.awaitOnMain { room.occupantsCount == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // his ongoing notification, a second after he enters
        assertNotNull(notifications.getNotification(1))

        room.destroy(null, null) // what her end-for-all does (ConferenceManager, on ConferenceDestroyedEvent)
        PortalDevice.awaitOnMain { screen.isFinishing && !conference.isInConference() }
        assertEquals(screen.getString(R.string.conference_status_destroyed), screen.findViewById<TextView>(R.id.call_status).text.toString())
        assertNull(notifications.getNotification(1))
        alice.invite()
        PortalDevice.awaitOnMain { notifications.getNotification(7) != null }
    }

    /**
     * Alice, the host, leaves (her app asks the focus to take over, then leaves the room); bob and carol go on
     * with each other, and no occupant address shows among the names on bob's screen.
     */
    @Test
    fun theHostsLeaveLeavesBobAndCarolConnected() {
        signInBob()
        val alice = Device("alice", "alice-secret-1")
        val carol = Device("carol", "carol-secret-3")
        val room = alice.invite("carol")
        val carolsRoom = MultiUserChatManager.getInstanceFor(carol.connection).getMultiUserChat(room.room)
        carolsRoom.join(Resourcepart.from("carol"))
        val screen = answer()
        val carolsLink = link(carol, carolsRoom)

        alice.connection.sendIqRequestAndWaitForResponse<IQ>(FocusAgentTakeoverIq(room.room.toString())
            .apply { to = JidCreate.from("focus.localhost"); type = IQ.Type.set })
        room.leave()
        PortalDevice.awaitOnMain { conference.activeConference!!.participants["alice@localhost"]?.isJoined == false }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(conference.activeConference!!.isOngoing)
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, carolsLink.peerConnection!!.iceConnectionState())
        assertFalse(screen.findViewById<TextView>(R.id.caller_name).text.contains("conference.localhost"))
    }

    /**
     * After a one-to-one call (alice calls, bob's app answers, she hangs up, his call screen closes), her
     * conference rings him; his screen stays open past the closing delay of the ended call's screen, its duration counts
     * and its participant rows are readable on the black call screen.
     */
    @Test
    fun afterAOneToOneCallBobsConferenceScreenStaysOpenAndCounts() {
        signInBob()
        oneToOneCall("alice", "alice-secret-1", "bob@localhost")
        val alice = Device("alice", "alice-secret-1")
        val room = alice.invite()
        val screen = answer(permissionsGranted = true)
        link(alice, room)

        staysOpenAndCounts(screen)
        screen.findViewById<View>(R.id.tap_for_info).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val row = screen.findViewById<RecyclerView>(R.id.conference_participants_list).getChildAt(0)
        assertTrue(Color.luminance(row.findViewById<TextView>(R.id.row_title).currentTextColor) > 0.5f)
    }

    /**
     * After a one-to-one call (bob calls, alice's app answers, he hangs up), alice's conference from the
     * group's call item: bob's app enters and their link connects; her screen stays open and its duration counts.
     */
    @Test
    fun afterAOneToOneCallTheHostsConferenceScreenStaysOpenAndCounts() {
        PortalDevice.signIn("111111")
        val made = ApiUtils.apiCreateGroup("""{"name":"Ski trip","members":["bob@localhost"]}""").use { it.body!!.string() }
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        GroupChatNetworkUtils.GroupSync.persistGroup(group)
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = "bob@localhost"; name = "bob"; jids = listOf(jid)
            capabilities = listOf(Contact.CAPABILITY_CALLS, Contact.CAPABILITY_CONFERENCE_CALLS)
        })
        shadowOf(Looper.getMainLooper()).idle() // the conference service is bound before the login ends, as on a device
        PortalDevice.openConnected()
        oneToOneCall("bob", "bob-secret-2", "alice@localhost")

        val info = Robolectric.buildActivity(GroupInfoActivity::class.java, Intent(app, GroupInfoActivity::class.java)
            .putExtra("GROUP", group.jid)).setup().get()
        shadowOf(info).clickMenuItem(R.id.launch_voip_call)
        var started: Intent? = null
        PortalDevice.awaitOnMain {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { if (it.component?.className == ConferenceCallActivity::class.java.name) started = it }
            started != null
        }
        val screen = Robolectric.buildActivity(ConferenceCallActivity::class.java, started).setup().get()
        Device("bob", "bob-secret-2").enter(conference.activeConference!!.chat.room)
        PortalDevice.awaitOnMain { conference.activeConference!!.peers.values.any {
            it.peerConnection!!.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED } }

        staysOpenAndCounts(screen)
    }

    /**
     * Bob answers, alice leaves and nobody else comes: a minute after he joined, his app's check ends the
     * conference, and his screen closes with it.
     */
    @Test
    fun aConferenceTheOneMinuteCheckEndsClosesBobsScreen() {
        signInBob()
        val alice = Device("alice", "alice-secret-1")
        val room = alice.invite()
        val screen = answer()
        PortalDevice.awaitOnMain { conference.activeConference!!.participants["alice@localhost"]?.isJoined == true }
        room.leave()
        PortalDevice.awaitOnMain { conference.activeConference!!.participants["alice@localhost"]?.isJoined == false }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(conference.isInConference())
        assertTrue(screen.isFinishing)
    }

    /**
     * [screen] is still open after the 2 s a call screen closes in once its call ended, and its duration advances (it
     * counts by the wall clock, which the looper's clock does not move).
     */
    private fun staysOpenAndCounts(screen: ConferenceCallActivity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(screen.isFinishing)
        assertTrue(conference.activeConference!!.isOngoing)
        val duration = screen.findViewById<TextView>(R.id.call_duration)
        PortalDevice.awaitOnMain { duration.text.matches(Regex("00:0[1-9]")) }
        assertEquals(View.VISIBLE, duration.visibility)
    }

    /**
     * [user]'s engine calls the app's user ([callee]); the app answers on its incoming screen, the caller hangs up, and
     * the screen closes 2 s later.
     */
    private fun oneToOneCall(user: String, password: String, callee: String) {
        val caller = OneToOneCallTest.side(app, user, password).also { callers += it }
        caller.helper.startCall(callee, false)
        PortalDevice.awaitOnMain { notifications.getNotification(6) != null }
        val incoming = shadowOf(notifications.getNotification(6).fullScreenIntent).savedIntent
        val controller = Robolectric.buildActivity(CallActivity::class.java, incoming).setup()
        val screen = controller.get()
        screen.findViewById<View>(R.id.answer_button).performClick()
        grantCallPermissions(screen)
        PortalDevice.awaitOnMain { caller.helper.currentCall?.status == CallStatus.IN_PROGRESS }

        caller.helper.endP2PCall()
        PortalDevice.awaitOnMain { SaltIMApplication.instance.peerConnectionHelper.currentCall == null }
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy() // as the system ends a finished screen
    }

    private fun signInBob() {
        PortalDevice.signIn("222222")
        shadowOf(Looper.getMainLooper()).idle() // the conference service is bound before the login ends, as on a device
        PortalDevice.openConnected()
    }

    /**
     * The incoming screen, as the notification shows it; bob taps Answer and grants the call permissions, unless he
     * granted them at an earlier call.
     */
    private fun answer(permissionsGranted: Boolean = false): ConferenceCallActivity {
        PortalDevice.awaitOnMain { notifications.getNotification(7) != null }
        val incoming = shadowOf(notifications.getNotification(7).fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(ConferenceCallActivity::class.java, incoming).setup().get()
        screen.findViewById<View>(R.id.answer_button).performClick()
        if (!permissionsGranted) grantCallPermissions(screen)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.answer_button).visibility) // answered: no Answer button
        return screen
    }

    /** Answering on [screen] asks for the call permissions, the phone's state among them; the user grants them. */
    private fun grantCallPermissions(screen: Activity) {
        val asked = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in asked.requestedPermissions)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Bob calls [device] in its [room]; its app offers the link, his answers, and both ends connect. */
    private fun link(device: Device, room: MultiUserChat): Peer {
        PortalDevice.awaitOnMain { device.signal(SignalType.INITIATE) != null }
        val client = SaltIMApplication.instance.peerConnectionHelper.peerConnectionClient
        val link = Peer(device.signal(SignalType.INITIATE)!!.from.toString(), room.room.localpart.toString(),
            object : Peer.StanzaSender { override fun sendStanza(stanza: Stanza) = device.connection.sendStanza(stanza) },
            client.factory, emptyList(), object : Peer.ConnectionListener { override fun onPeerConnectionStatus(isConnected: Boolean?) {} })
        link.peerConnection!!.createOffer(link.observer, MediaConstraints())
        PortalDevice.awaitOnMain { device.signal(SignalType.ANSWER) != null }
        val answer = device.signal(SignalType.ANSWER)!!.getExtension<MingleExtension>(MingleExtension.ELEMENT, MingleExtension.NAMESPACE)
        link.peerConnection.setRemoteDescription(link.observer, SessionDescription(SessionDescription.Type.ANSWER, answer.sdp))
        val bobsLink = conference.activeConference!!.peers["${room.room}/${room.nickname}"]!!
        PortalDevice.awaitOnMain { link.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED &&
            bobsLink.peerConnection!!.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED }
        return link
    }

    /** Another user's app on a connection of its own to Prosody, keeping the messages it receives. */
    private class Device(val user: String, password: String) {
        val signals: MutableList<Stanza> = Collections.synchronizedList(ArrayList())
        val connection = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").setHost("localhost")
            .setPort(5222).setUsernameAndPassword(user, password).setResource("phone")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build())

        init {
            connection.addSyncStanzaListener({ signals.add(it) }, StanzaTypeFilter.MESSAGE)
            connection.connect().login()
        }

        /** A room this app makes for its user, bob and [others], described with its members; bob is invited. */
        fun invite(vararg others: String): MultiUserChat {
            val room = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom("conf-${UUID.randomUUID().toString().take(8)}@conference.localhost"))
            room.create(Resourcepart.from(user))
            room.sendConfigurationForm(room.configurationForm.fillableForm.apply {
                setAnswer("muc#roomconfig_roomname", user)
                setAnswer("muc#roomconfig_whois", "anyone")
                setAnswer("muc#roomconfig_roomdesc", """[{"name":"$user@localhost","jid":"$user@localhost"},{"name":"bob","jid":"bob@localhost"}""" +
                    others.joinToString("") { ""","{"name":"$it","jid":"$it@localhost"}""" } + "]")
            })
            room.invite(JidCreate.entityBareFrom("bob@localhost"), null)
            return room
        }

        /**
         * This app's user enters the host's [room] and calls the host there (INITIATE); the host's app offers the link,
         * this one answers, and both ends connect.
         */
        fun enter(room: EntityBareJid) {
            val chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room)
            chat.join(Resourcepart.from(user))
            val host = chat.occupants.first { it.resourceOrEmpty.toString() != user }
            connection.sendStanza(MingleExtension.build(host.toString(), UUID.randomUUID().toString(), room.localpart.toString(),
                SignalType.INITIATE, "", HashMap()))
            PortalDevice.awaitOnMain { signal(SignalType.OFFER) != null }
            val offer = signal(SignalType.OFFER)!!
            val client = SaltIMApplication.instance.peerConnectionHelper.peerConnectionClient
            val link = Peer(offer.from.toString(), room.localpart.toString(),
                object : Peer.StanzaSender { override fun sendStanza(stanza: Stanza) = connection.sendStanza(stanza) },
                client.factory, emptyList(), object : Peer.ConnectionListener { override fun onPeerConnectionStatus(isConnected: Boolean?) {} })
            val sdp = offer.getExtension<MingleExtension>(MingleExtension.ELEMENT, MingleExtension.NAMESPACE).sdp
            link.peerConnection!!.setRemoteDescription(link.observer, SessionDescription(SessionDescription.Type.OFFER, sdp))
            PortalDevice.awaitOnMain { link.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED }
        }

        /** The first signal of [type] that it received. */
        fun signal(type: SignalType) = synchronized(signals) {
            signals.filterIsInstance<Message>().firstOrNull {
                it.getExtension<MingleExtension>(MingleExtension.ELEMENT, MingleExtension.NAMESPACE)?.signalType == type
            }
        }
    }
}

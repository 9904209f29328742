package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.voip.FocusAgentTakeoverIq
import com.fenvotor.saltim.voip.Peer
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
 * Issue 23: bob (the app) answers alice's conference from the incoming screen. He enters her room and calls her there,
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

    @After
    fun disconnect() = PortalDevice.closeConnection()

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
        // His screen names the host as her app describes her: by her bare jid (issue 29).
        assertEquals("alice@localhost", screen.findViewById<TextView>(R.id.caller_name).text.toString())
    }

    /**
     * Issue 33: alice ends her conference for all (her app destroys its room); bob's screen shows it and closes, his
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
     * Issue 33: alice, the host, leaves (her app asks the focus to take over, then leaves the room); bob and carol go on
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

    private fun signInBob() {
        PortalDevice.signIn("222222")
        shadowOf(Looper.getMainLooper()).idle() // the conference service is bound before the login ends, as on a device
        PortalDevice.openConnected()
    }

    /** The incoming screen, as the notification shows it; bob taps Answer and grants the call permissions. */
    private fun answer(): ConferenceCallActivity {
        PortalDevice.awaitOnMain { notifications.getNotification(7) != null }
        val incoming = shadowOf(notifications.getNotification(7).fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(ConferenceCallActivity::class.java, incoming).setup().get()
        screen.findViewById<View>(R.id.answer_button).performClick()

        // Answering asks for the call permissions, the phone's state among them; bob grants them.
        val asked = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in asked.requestedPermissions)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.answer_button).visibility) // answered: no Answer button (issue 34)
        return screen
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

        /** The first signal of [type] that it received. */
        fun signal(type: SignalType) = synchronized(signals) {
            signals.filterIsInstance<Message>().firstOrNull {
                it.getExtension<MingleExtension>(MingleExtension.ELEMENT, MingleExtension.NAMESPACE)?.signalType == type
            }
        }
    }
}

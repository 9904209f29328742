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
import com.fenvotor.saltim.voip.Peer
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertEquals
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

    @Test
    fun bobAnswersFromTheIncomingScreenAndTheirLinkConnects() {
        val app = RuntimeEnvironment.getApplication()
        PortalDevice.signIn("222222")
        shadowOf(Looper.getMainLooper()).idle() // the conference service is bound before the login ends, as on a device
        PortalDevice.openConnected()

        // Alice's app makes a room for both, describes its members and invites bob (ConferenceCallInfo.join).
        val alice = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").setHost("localhost")
            .setPort(5222).setUsernameAndPassword("alice", "alice-secret-1").setResource("phone")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build())
        val signals: MutableList<Stanza> = Collections.synchronizedList(ArrayList())
        alice.addSyncStanzaListener({ signals.add(it) }, StanzaTypeFilter.MESSAGE)
        alice.connect().login()
        val room = MultiUserChatManager.getInstanceFor(alice)
            .getMultiUserChat(JidCreate.entityBareFrom("conf-${UUID.randomUUID().toString().take(8)}@conference.localhost"))
        room.create(Resourcepart.from("alice"))
        room.sendConfigurationForm(room.configurationForm.fillableForm.apply {
            setAnswer("muc#roomconfig_roomname", "alice")
            setAnswer("muc#roomconfig_whois", "anyone")
            setAnswer("muc#roomconfig_roomdesc", """[{"name":"alice@localhost","jid":"alice@localhost"},{"name":"bob","jid":"bob@localhost"}]""")
        })
        room.invite(JidCreate.entityBareFrom("bob@localhost"), null)

        // The incoming screen, as the notification shows it; bob taps Answer.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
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

        // Bob enters the room and calls alice there; her app offers the link (Peer), his answers, and both ends connect
        // over the WebRTC stand-in, with no media.
        PortalDevice.awaitOnMain { room.occupantsCount == 2 && signal(signals, SignalType.INITIATE) != null }
        val client = SaltIMApplication.instance.peerConnectionHelper.peerConnectionClient
        val link = Peer(signal(signals, SignalType.INITIATE)!!.from.toString(), room.room.localpart.toString(),
            object : Peer.StanzaSender { override fun sendStanza(stanza: Stanza) = alice.sendStanza(stanza) },
            client.factory, emptyList(), object : Peer.ConnectionListener { override fun onPeerConnectionStatus(isConnected: Boolean?) {} })
        link.peerConnection!!.createOffer(link.observer, MediaConstraints())
        PortalDevice.awaitOnMain { signal(signals, SignalType.ANSWER) != null }
        val answer = signal(signals, SignalType.ANSWER)!!.getExtension<MingleExtension>(MingleExtension.ELEMENT, MingleExtension.NAMESPACE)
        link.peerConnection.setRemoteDescription(link.observer, SessionDescription(SessionDescription.Type.ANSWER, answer.sdp))
        val bobsLink = SaltIMApplication.instance.getConferenceManager()!!.activeConference!!.peers.values.single()
        PortalDevice.awaitOnMain { link.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED &&
            bobsLink.peerConnection!!.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED }
        // His screen names the host as her app describes her: by her bare jid (issue 29).
        assertEquals("alice@localhost", screen.findViewById<TextView>(R.id.caller_name).text.toString())
    }

    /** The first signal of [type] that alice received. */
    private fun signal(signals: List<Stanza>, type: SignalType) = synchronized(signals) {
        signals.filterIsInstance<Message>().firstOrNull {
            it.getExtension<MingleExtension>(MingleExtension.ELEMENT, MingleExtension.NAMESPACE)?.signalType == type
        }
    }
}

package com.fenvotor.saltim.conversation.ui.activity

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import app.groupsync.GroupChatNetworkUtils
import app.xmpp.support.Device
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DaoMaster
import com.fenvotor.saltim.db.DaoSession
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.olm.service.OlmService
import extensions.GroupExtension
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jxmpp.jid.impl.JidCreate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.UUID

/**
 * The signed-in app (alice) chatting with bob's device through the servers of stubs/servers.sh, from the one-to-one
 * conversation screen: the sent state, burning one message and a fresh device's first message; from a group's, and a
 * member's answer, notified unless that group's chat is open; and burning the whole conversation from its row on the
 * Messages tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ConversationThroughProsodyTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val connections = ArrayList<XMPPTCPConnection>()
    private val app get() = SaltIMApplication.instance

    /** The broker's details, which the devices' sign-in needs. */
    @Before
    fun brokerDetails() = PortalDevice.signIn("111111")

    @After
    fun disconnect() {
        app.stanzaSender?.release()
        app.stanzaSender = null
        connections.forEach { it.disconnect() }
    }

    private fun database(name: String): DaoSession =
        DaoMaster(DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), name).writableDb).newSession(IdentityScopeType.None)

    /** Bob's device receiving, then alice's app signed in and connected, with bob's chat open. */
    private fun chatWith(bob: Device): SingleConversationActivity {
        bob.startReceiving()
        PortalDevice.signIn("111111")
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = bob.jid; name = "Bob"; jids = listOf(bob.jid); capabilities = listOf(Contact.CAPABILITY_MESSAGES)
        })
        connect()
        val intent = Intent(app, SingleConversationActivity::class.java)
            .putExtra(SingleConversationActivity.Launcher.EXTRA_JID, bob.jid)
        return Robolectric.buildActivity(SingleConversationActivity::class.java, intent).setup().get()
    }

    private fun connect() {
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()
        PortalDevice.awaitOnMain { app.xmppConnectionService.isConnected }
    }

    private fun AbstractConversationActivity.send(text: String) {
        composeText.setText(text)
        findViewById<View>(R.id.action_button_layout).performClick()
    }

    private fun received(device: Device, body: String) =
        device.messageRepository.messageDao.loadAll().firstOrNull { it.body == body && !it.outgoing }

    @Test
    fun aSentMessageTurnsFromQueuedToSentInTheOpenChat() {
        val chat = chatWith(Device("bob", "222222", database("bob-db"), connections))
        chat.send("are you in?")
        assertTrue(settle(chat, 20_000) { chat.recyclerView.withText(chat.getString(R.string.msg_status_sent)) != null })
    }

    @Test
    fun burningOneMessageRemovesBobsCopy() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        val chat = chatWith(bob)
        chat.send("burn this")
        PortalDevice.awaitOnMain { received(bob, "burn this") != null }

        settle(chat) { chat.recyclerView.withText("burn this") != null }
        var row: View? = chat.recyclerView.withText("burn this")
        while (row != null && !row.isLongClickable) row = row.parent as? View
        row!!.performLongClick()
        shadowOf(chat).clickMenuItem(R.id.burn)

        PortalDevice.awaitOnMain { received(bob, "burn this") == null }
    }

    @Test
    fun burningTheConversationFromTheMessagesTabRemovesBobsCopies() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        val chat = chatWith(bob)
        // The roster the app fetched once connected (with bob's jids) has replaced the stored contact.
        PortalDevice.awaitOnMain { app.contactRepository.getContact(bob.jid)?.name == "Bob Brown" }
        chat.send("one")
        chat.send("two")
        PortalDevice.awaitOnMain { received(bob, "one") != null && received(bob, "two") != null }

        // A swipe of the row far to the left, then the dialog's confirm.
        val main = openMainTab(R.id.tab_messages)
        val list = main.findViewById<RecyclerView>(R.id.messagesRecycler)
        assertTrue(settle(main) { list.withText("Bob Brown") != null })
        val at = IntArray(2).also { list.rowWithText("Bob Brown")!!.getLocationInWindow(it) }
        val y = at[1] - IntArray(2).also { list.getLocationInWindow(it) }[1] + 20f
        val touch = { action: Int, x: Float -> list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        touch(MotionEvent.ACTION_DOWN, 900f)
        for (x in listOf(850f, 600f, 300f)) {
            touch(MotionEvent.ACTION_MOVE, x)
            list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
        }
        touch(MotionEvent.ACTION_UP, 300f)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        PortalDevice.awaitOnMain { received(bob, "one") == null && received(bob, "two") == null }
    }

    @Test
    fun aFreshDevicesFirstMessageArrives() {
        // Bob's earlier device handed out its first hundred one-time keys and topped up with a hundred more.
        val earlier = Device("bob", "222222", database("bob-earlier-db"), connections)
        earlier.signIn()
        earlier.olmService.init()
        earlier.olmService.publishOneTimeKeys(null)
        earlier.preferences.setInt(OlmService.KEY_STOCK, 0)
        earlier.olmService.publishOneTimeKeys(null)
        repeat(100) { ApiUtils.apiOlmOtkGet("bob@localhost").close() }

        // Bob signs in on a new device; alice's first message reaches it.
        val bob = Device("bob", "222222", database("bob-db"), connections)
        chatWith(bob).send("welcome back")
        PortalDevice.awaitOnMain { received(bob, "welcome back") != null }
    }

    /** The members' devices receiving, then alice's app signed in and connected, in her group "Ski trip" with them. */
    private fun groupWith(members: List<Device>): Group2 {
        members.forEach { it.startReceiving() }
        PortalDevice.signIn("111111")
        val jids = members.joinToString(",") { "\"${it.jid}\"" }
        val made = ApiUtils.apiCreateGroup("""{"name":"Ski trip","members":[$jids]}""").use { it.body!!.string() }
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        GroupChatNetworkUtils.GroupSync.persistGroup(group)
        connect()
        return group
    }

    /** A message sent from a group's chat reaches each other member's device, stored in that group. */
    @Test
    fun aGroupMessageReachesTheOtherMembersInTheGroup() {
        val members = listOf(Device("bob", "222222", database("bob-db"), connections),
            Device("carol", "333333", database("carol-db"), connections))
        val group = groupWith(members)

        Robolectric.buildActivity(GroupConversationActivity::class.java, GroupConversationActivity.newIntent(app, group.jid))
            .setup().get().send("lift at nine")

        members.forEach { member -> PortalDevice.awaitOnMain { received(member, "lift at nine")?.group_jid == group.jid } }
    }

    /** This device answers alice in [group] over the session her message opened, as the sender's app sends it. */
    private fun Device.answer(group: Group2, text: String) {
        val stanza = Message(JidCreate.entityBareFrom("alice@localhost"), Message.Type.chat)
            .apply { body = text; stanzaId = Message2.getNewPacketId() }
        mailerService.sendMessage(encryptor.encryptMessage(stanza, stanza.stanzaId, null)!!.apply {
            addExtension(GroupExtension(group.jid, UUID.randomUUID().toString()))
        })
    }

    private fun notified(text: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { shadowOf(it).contentText?.toString() == text }

    /** A member's group message shows in the group's open chat, unnotified; on the main screen it is notified. */
    @Test
    fun aGroupMessageFromAMemberNotifiesUnlessTheGroupsChatIsOpen() {
        val bob = Device("bob", "222222", database("bob-db"), connections)
        val group = groupWith(listOf(bob))
        val chat = Robolectric.buildActivity(GroupConversationActivity::class.java,
            GroupConversationActivity.newIntent(app, group.jid)).setup()
        chat.get().send("lift at nine")
        PortalDevice.awaitOnMain { received(bob, "lift at nine") != null }

        bob.answer(group, "see you there")
        assertTrue(settle(chat.get(), 20_000) { chat.get().recyclerView.withText("see you there") != null })
        assertFalse(notified("see you there"))

        chat.pause().stop()
        openMainTab(R.id.tab_messages)
        bob.answer(group, "bring skis")
        PortalDevice.awaitOnMain { notified("bring skis") }
    }
}

/*
 * Tests GroupInfoActivity in three ways: with group and member rows written straight to the
 * database, with a group created on the portal and then disbanded by its admin, and with a
 * conference call started from the menu. The portal servers start once for the class, and
 * disconnect() closes the connection after every test. open() builds the screen for a group jid in
 * the "GROUP" extra and drains the main looper before returning. The portal tests create the group
 * through ApiUtils, parse the reply into Group2 with jsonMapper, and store it with persistGroup
 * before the screen is opened.
 */
package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.GroupMemberAdapter
import app.groupsync.GroupChatNetworkUtils
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A group's info screen and its members; disbanding the group from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class GroupInfoActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /**
     * Closing after every test means each test starts with no live connection of its own.
     */
    @After
    fun disconnect() = PortalDevice.closeConnection()

    private val team = "team@conference.localhost"

    private fun open(jid: String = team): GroupInfoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity::class.java).putExtra("GROUP", jid)
        val activity = Robolectric.buildActivity(GroupInfoActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun showsTheGroupsNameAndItsMembersWithYou() {
        // insert returns the new row's id, which the members use as their group_id.
        val id = AppDatabase.getGroupDao().insert(Group2().apply {
            jid = team; name = "Team"; joined = true; admin = false; disbanded = false; removed = false
        })
        listOf("bob" to "Bob", "carol" to "Carol").forEach { (user, nick) ->
            AppDatabase.getGroupMemberDao().insert(GroupMember().apply {
                // Only bob is made an admin; neither member has left.
                jid = "$user@localhost"; nickname = nick; group_jid = team; group_id = id; hasLeft = false; admin = user == "bob"
            })
        }
        val activity = open()
        assertEquals("Team", activity.findViewById<TextView>(R.id.groupNameLight).text.toString())
        val members = activity.findViewById<RecyclerView>(R.id.participants_recyclerview).adapter as GroupMemberAdapter
        // The adapter lists the two seeded members first and then a "You" entry for the local
        // user, in exactly this order.
        assertEquals(listOf("Bob", "Carol", "You"), members.members.map { it.nickname })
        // Each row shows its member's name; a tap on one offers what can be done with that member.
        settle(activity) { activity.window.decorView.rowWithText("Carol") != null }
        activity.window.decorView.rowWithText("Bob")!!.performClick()
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The option dialog offers exactly two items, in this order.
        assertEquals(listOf("View", "Message"), (0 until options.adapter.count).map { options.adapter.getItem(it).toString() })
        // Position 0 is "View", which must open bob's info screen through the "CONTACT" extra.
        options.performItemClick(null, 0, 0)
        assertEquals("bob@localhost", shadowOf(activity).nextStartedActivity.getStringExtra("CONTACT"))
    }

    @Test
    fun theAdminDisbandsTheGroup() {
        PortalDevice.signIn("111111")
        // use() closes the response after its body is read as a string.
        val made = ApiUtils.apiCreateGroup("""{"name":"Team","members":["bob@localhost"]}""").use { it.body!!.string() }
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        // Storing the group locally lets open(group.jid) find it.
        GroupChatNetworkUtils.GroupSync.persistGroup(group)
        PortalDevice.openConnected() // leaving is refused offline

        val activity = open(group.jid)
        // The disband button asks first; the positive button of that dialog confirms.
        activity.findViewById<View>(R.id.exitDisbandButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Clearing the session drops its cached entities, so load() reads the disbanded flag from
        // the database again on each poll.
        PortalDevice.awaitOnMain { AppDatabase.getDaoSession().clear(); AppDatabase.getGroupDao().load(group.id).disbanded }
        // Once the group is disbanded, the portal answers 404 for it.
        assertEquals(404, ApiUtils.apiGetGroup(group.jid).use { it.code })
    }

    /**
     * The call item makes a conference room on conference.localhost for the members and opens the
     * conference screen (no focus component exists here, so nobody else's media joins).
     */
    @Test
    fun theCallItemStartsAConferenceInARoomOfItsOwn() {
        val app = RuntimeEnvironment.getApplication()
        PortalDevice.signIn("111111")
        // Microphone permission is granted before the call is placed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val made = ApiUtils.apiCreateGroup("""{"name":"Ski trip","members":["bob@localhost","carol@localhost"]}""").use { it.body!!.string() }
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        GroupChatNetworkUtils.GroupSync.persistGroup(group)
        // Both members get call and conference-call capabilities.
        listOf("bob", "carol").forEach { user ->
            AppDatabase.getContactDao().insert(Contact().apply {
                jid = "$user@localhost"; name = user; jids = listOf(jid)
                capabilities = listOf(Contact.CAPABILITY_CALLS, Contact.CAPABILITY_CONFERENCE_CALLS)
            })
        }
        shadowOf(Looper.getMainLooper()).idle() // the conference service is bound before the login ends, as on a device
        PortalDevice.openConnected()

        // The call is started from the options menu item, not from a view.
        shadowOf(open(group.jid)).clickMenuItem(R.id.launch_voip_call)

        val started = ArrayList<Intent>()
        PortalDevice.awaitOnMain {
            // generateSequence stops at the first null, meaning no more started intents.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started.add(it) }
            started.any { it.component!!.className == ConferenceCallActivity::class.java.name }
        }
        // The room comes from the application's conference manager, not from the screen.
        val room = SaltIMApplication.instance.getConferenceManager()!!.activeConference!!.chat
        assertTrue(room.isJoined)
        assertEquals("conference.localhost", room.room.domain.toString())
        // The room lists its members for those invited.
        val description = MultiUserChatManager.getInstanceFor(room.xmppConnection).getRoomInfo(room.room).description
        // Passing the description as the message puts the room info into the failure report.
        assertTrue(description, "bob@localhost" in description && "carol@localhost" in description)
        // The host is named by alice's bare jid, the name the members' screens show for her.
        assertTrue(description, """{"name":"alice@localhost","jid":"alice@localhost"}""" in description)

        // Her end button, then the dialog's end-for-all: the conference ends on her device too.
        val screen = Robolectric.buildActivity(ConferenceCallActivity::class.java,
            started.last { it.component!!.className == ConferenceCallActivity::class.java.name }).setup().get()
        // The end button opens a dialog, and its positive button is the end-for-all choice.
        screen.findViewById<View>(R.id.end_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        PortalDevice.awaitOnMain { !SaltIMApplication.instance.getConferenceManager()!!.isInConference() }
    }
}

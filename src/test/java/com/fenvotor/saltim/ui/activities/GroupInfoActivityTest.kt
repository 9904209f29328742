package com.fenvotor.saltim.ui.activities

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
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import org.junit.Assert.assertEquals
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

/** J27: a group's info screen and its members; J32: disbanding the group from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class GroupInfoActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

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
        val id = AppDatabase.getGroupDao().insert(Group2().apply {
            jid = team; name = "Team"; joined = true; admin = false; disbanded = false; removed = false
        })
        listOf("bob" to "Bob", "carol" to "Carol").forEach { (user, nick) ->
            AppDatabase.getGroupMemberDao().insert(GroupMember().apply {
                jid = "$user@localhost"; nickname = nick; group_jid = team; group_id = id; hasLeft = false; admin = user == "bob"
            })
        }
        val activity = open()
        assertEquals("Team", activity.findViewById<TextView>(R.id.groupNameLight).text.toString())
        val members = activity.findViewById<RecyclerView>(R.id.participants_recyclerview).adapter as GroupMemberAdapter
        assertEquals(listOf("Bob", "Carol", "You"), members.members.map { it.nickname })
        // Each row shows its member's name; a tap on one offers what can be done with that member.
        settle(activity) { activity.window.decorView.rowWithText("Carol") != null }
        activity.window.decorView.rowWithText("Bob")!!.performClick()
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("View", "Message"), (0 until options.adapter.count).map { options.adapter.getItem(it).toString() })
        options.performItemClick(null, 0, 0)
        assertEquals("bob@localhost", shadowOf(activity).nextStartedActivity.getStringExtra("CONTACT"))
    }

    @Test
    fun theAdminDisbandsTheGroup() {
        PortalDevice.signIn("111111")
        val made = ApiUtils.apiCreateGroup("""{"name":"Team","members":["bob@localhost"]}""").use { it.body!!.string() }
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        GroupChatNetworkUtils.GroupSync.persistGroup(group)
        PortalDevice.openConnected() // leaving is refused offline

        val activity = open(group.jid)
        activity.findViewById<View>(R.id.exitDisbandButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        PortalDevice.awaitOnMain { AppDatabase.getDaoSession().clear(); AppDatabase.getGroupDao().load(group.id).disbanded }
        assertEquals(404, ApiUtils.apiGetGroup(group.jid).use { it.code })
    }
}

/*
 * Tests adding a member through GroupInviteSelectorActivity against the portal servers, started
 * once for the class. The signed-in user creates a group with bob on the portal and stores it
 * locally, and bob and Carol are added as contacts. The test taps Carol's row and the invite
 * button. It then waits for the portal's member list, and after that for the app's own group
 * record, to contain Carol.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import app.groupsync.GroupChatNetworkUtils
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The group admin picks a contact to add, and the portal's group gets that member. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class GroupInviteSelectorActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /**
     * Maps the portal's reply to its member jids, for example
     * {"members":[{"jid":"bob@localhost"}]} to ["bob@localhost"]; use() closes the response.
     */
    private fun portalMembers(jid: String) = ApiUtils.apiGetGroup(jid).use { response ->
        JSONObject(response.body!!.string()).getJSONArray("members").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("jid") } }
    }

    @Test
    fun inviteAddsTheChosenContactToTheGroup() {
        PortalDevice.signIn("111111")
        val made = ApiUtils.apiCreateGroup("""{"name":"Team","members":["bob@localhost"]}""").use { it.body!!.string() }
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        // Storing the group locally lets the selector and groupRepository find it by jid.
        GroupChatNetworkUtils.GroupSync.persistGroup(group)
        listOf("bob@localhost" to "Bob", "carol@localhost" to "Carol").forEach { (jid, name) ->
            AppDatabase.getContactDao().insert(Contact().apply {
                this.jid = jid; this.name = name; jids = listOf(jid); capabilities = listOf(Contact.CAPABILITY_MESSAGES)
            })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupInviteSelectorActivity::class.java)
            .putExtra("GROUP", group.jid).putExtra("COMMS_TYPE", 2)
        val activity = Robolectric.buildActivity(GroupInviteSelectorActivity::class.java, intent).setup().get()
        // Waits until Carol's row exists before clicking it.
        settle(activity) { activity.window.decorView.rowWithText("Carol") != null }

        activity.window.decorView.rowWithText("Carol")!!.performClick()
        // The invite button is reached through the activity's own property, not by a view id.
        activity.inviteButton.performClick()

        // portalMembers asks the portal again on each poll, so the wait ends once the portal lists
        // Carol.
        PortalDevice.awaitOnMain { "carol@localhost" in portalMembers(group.jid) }
        // The app's own group takes the new member once the portal has it.
        PortalDevice.awaitOnMain {
            // Clearing the session each time makes getGroup read the stored members instead of
            // cached entities.
            AppDatabase.getDaoSession().clear()
            "carol@localhost" in activity.groupRepository.getGroup(group.jid)!!.members.map { it.jid }
        }
    }
}

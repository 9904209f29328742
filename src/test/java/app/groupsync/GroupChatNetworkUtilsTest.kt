/*
 * Checks group sync against local portal and XMPP servers, started once for the whole class. Each
 * test signs a device in by passcode: "111111" is alice and "222222" is bob. Groups are made or
 * changed either through a Peer's portal calls or through ApiUtils. The test then waits for the
 * group event, or runs GroupListTask itself, and reads the stored Group2 row. Each test ends by
 * closing the connection.
 */
package app.groupsync

import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A member's group sync against the portal brings in the groups others made and drops those disbanded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class GroupChatNetworkUtilsTest {

    /**
     * Starting the servers once serves every test; each test signs in again with its own passcode.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /**
     * Closes the connection that openConnected opened, so the next test starts without one.
     */
    @After
    fun disconnect() = PortalDevice.closeConnection()

    /**
     * Reads the stored row for jid; callers wait or sync first so that the row exists.
     */
    private fun stored(jid: String): Group2 =
        AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).unique()

    /** Waits until the stored group [jid] exists and meets [condition]. */
    private fun awaitStored(jid: String, condition: (Group2) -> Boolean = { true }) = PortalDevice.awaitOnMain {
        // Clearing the session drops cached Group2 objects, so each poll reads the row as the sync
        // last wrote it.
        AppDatabase.getDaoSession().clear()
        AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).unique()?.let(condition) == true
    }

    /**
     * Admin posts the group's name and member jids, and the jid of the new group is read from the
     * portal's answer.
     */
    private fun makeGroup(admin: PortalDevice.Peer, name: String, vararg members: String) =
        JSONObject(admin.call("POST", "groups", JSONObject().put("name", name).put("members", JSONArray(members)).toString())).getString("jid")

    /** A device that signs in gets, once connected, the groups its user already has on the portal. */
    @Test
    fun aNewDeviceGetsTheGroupsAlreadyOnThePortal() {
        // Bob's second connection uses resource "other" and closes before this device signs in.
        // The group therefore already exists when the device connects, and it must come from what
        // the device fetches after connecting.
        val bob = PortalDevice.Peer("222222")
        // Bob's other device is online when alice makes the group, and takes the portal's event.
        val other = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").setHost("localhost")
            .setUsernameAndPassword("bob", bob.password).setResource("other").build())
        other.connect().login()
        val jid = makeGroup(PortalDevice.Peer("111111"), "Hiking", "bob@localhost")
        other.disconnect()

        PortalDevice.signIn("222222")
        PortalDevice.openConnected()

        // Waits only until the row exists; its name is checked next.
        awaitStored(jid)
        assertEquals("Hiking", stored(jid).name)
    }

    /** A change alice makes reaches bob's device through the portal's group event. */
    @Test
    fun aGroupChangeReachesTheOtherMembersThroughThePortalsEvent() {
        // Bob's device is connected before alice makes the group, so the rename and the new member
        // arrive as events rather than through a sign-in sync.
        PortalDevice.signIn("222222")
        PortalDevice.openConnected()
        val alice = PortalDevice.Peer("111111")

        val jid = makeGroup(alice, "Ski trip", "bob@localhost")
        awaitStored(jid)
        alice.call("POST", "groups/$jid/name", """{"name":"Ski week"}""")
        alice.call("POST", "groups/$jid", """{"members":[{"jid":"carol@localhost"}]}""")

        // The wait ends only when both changes are stored: the new name and carol as a member.
        awaitStored(jid) { it.name == "Ski week" && it.members.any { m -> m.jid == "carol@localhost" } }
    }

    @Test
    fun syncBringsInAGroupAnotherUserMadeAndDisbandsItOnceGone() {
        PortalDevice.signIn("111111")
        // Alice makes the group through the API while she is the signed-in device.
        val made = JSONObject(ApiUtils.apiCreateGroup("""{"name":"Book club","members":[{"jid":"bob@localhost"}]}""").body!!.string())
        val jid = made.getString("jid")

        PortalDevice.signIn("222222")
        // execute().get() blocks until the sync task ends, so the row can be read straight after.
        GroupChatNetworkUtils.GroupListTask().execute().get()
        val group = stored(jid)
        assertEquals("Book club", group.name)
        assertFalse(group.admin)
        // Bob is not admin, and the creator comes from the portal as alice; the member jids are
        // sorted so that order does not matter.
        assertEquals("alice@localhost", group.creatorJid)
        assertEquals(listOf("alice@localhost", "bob@localhost"), group.members.map { it.jid }.sorted())

        PortalDevice.signIn("111111")
        // Alice disbands the group; bob's next sync must then mark his stored copy as disbanded.
        assertTrue(ApiUtils.apiDisbandGroup("", jid).isSuccessful)
        PortalDevice.signIn("222222")
        GroupChatNetworkUtils.GroupListTask().execute().get()
        AppDatabase.getDaoSession().clear()
        assertTrue(stored(jid).disbanded)
    }

    @Test
    fun anAdminMadeByTheAdminIsStoredAsTheServerNowHasIt() {
        PortalDevice.signIn("111111")
        val made = ApiUtils.apiCreateGroup("""{"name":"Choir","members":[{"jid":"bob@localhost"}]}""").body!!.string()
        // The group parsed from the create answer is persisted first, so addAdmins has a local
        // group to change.
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        GroupChatNetworkUtils.GroupSync.persistGroup(group)

        GroupChatNetworkUtils.GroupSync.instance.addAdmins(group.jid, arrayListOf("bob@localhost"), true)

        // Waits until bob's member row is stored as admin.
        PortalDevice.awaitOnMain {
            AppDatabase.getDaoSession().clear()
            stored(group.jid).members.single { it.jid == "bob@localhost" }.admin
        }
    }
}

package app.groupsync

import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J69: a member's group sync against the portal brings in the groups others made and drops those disbanded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class GroupChatNetworkUtilsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private fun stored(jid: String): Group2 =
        AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).unique()

    @Test
    fun syncBringsInAGroupAnotherUserMadeAndDisbandsItOnceGone() {
        PortalDevice.signIn("111111")
        val made = JSONObject(ApiUtils.apiCreateGroup("""{"name":"Book club","members":[{"jid":"bob@localhost"}]}""").body!!.string())
        val jid = made.getString("jid")

        PortalDevice.signIn("222222")
        GroupChatNetworkUtils.GroupListTask().execute().get()
        val group = stored(jid)
        assertEquals("Book club", group.name)
        assertFalse(group.admin)
        assertEquals("alice@localhost", group.creatorJid)
        assertEquals(listOf("alice@localhost", "bob@localhost"), group.members.map { it.jid }.sorted())

        PortalDevice.signIn("111111")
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
        val group = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java)
        GroupChatNetworkUtils.GroupSync.persistGroup(group)

        GroupChatNetworkUtils.GroupSync.instance.addAdmins(group.jid, arrayListOf("bob@localhost"), true)

        PortalDevice.awaitOnMain {
            AppDatabase.getDaoSession().clear()
            stored(group.jid).members.single { it.jid == "bob@localhost" }.admin
        }
    }
}

package com.fenvotor.saltim.ui.editgroupinfo

import android.Manifest
import android.content.Intent
import android.view.View
import com.cascade.secure.R
import app.groupsync.GroupChatNetworkUtils
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An admin renames a group or changes its picture on the edit screen, on the portal and in the app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class EditGroupActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private fun portalName(jid: String) = ApiUtils.apiGetGroup(jid).use { JSONObject(it.body!!.string()).getString("name") }

    /** Alice's group "Team" with bob, on the portal and here, open on the edit screen. */
    private fun openTeam(): Pair<String, EditGroupActivity> {
        PortalDevice.signIn("111111")
        val made = ApiUtils.apiCreateGroup("""{"name":"Team","members":["bob@localhost"]}""").use { it.body!!.string() }
        val jid = GroupChatNetworkUtils.jsonMapper.fromJson(made, Group2::class.java).also { GroupChatNetworkUtils.GroupSync.persistGroup(it) }.jid
        val intent = Intent(RuntimeEnvironment.getApplication(), EditGroupActivity::class.java).putExtra("EXTRA_GROUP_JID", jid)
        val activity = Robolectric.buildActivity(EditGroupActivity::class.java, intent).setup().get()
        PortalDevice.awaitOnMain { activity.groupNameEt.text.toString() == "Team" }
        return jid to activity
    }

    private fun storedGroup(jid: String): Group2 {
        AppDatabase.getDaoSession().clear()
        return AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).unique()
    }

    @Test
    fun doneRenamesTheGroup() {
        val (jid, activity) = openTeam()

        activity.groupNameEt.setText("Dream team")
        activity.findViewById<View>(R.id.done).performClick()
        PortalDevice.awaitOnMain { activity.isFinishing && portalName(jid) == "Dream team" }

        assertEquals("Dream team", portalName(jid))
        // The app's own group takes the new name once the portal has it.
        PortalDevice.awaitOnMain { storedGroup(jid).name == "Dream team" }
    }

    /** A picture chosen and cropped here becomes the group's avatar, on the portal and in the app. */
    @Test
    fun aChosenPictureBecomesTheGroupsAvatar() {
        val (jid, activity) = openTeam()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO)

        activity.avatar.performClick()
        ScreenHelpers.pickAndCropPicture(activity)

        PortalDevice.awaitOnMain { activity.avatar.binding.image.visibility == View.VISIBLE }
        val image = storedGroup(jid).image
        assertEquals(ApiUtils.apiGetGroup(jid).use { JSONObject(it.body!!.string()).getString("image") }, image)
    }
}

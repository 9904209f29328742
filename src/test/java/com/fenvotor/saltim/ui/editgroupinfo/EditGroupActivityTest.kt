package com.fenvotor.saltim.ui.editgroupinfo

import android.content.Intent
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J28: an admin renames a group on the edit screen, and the portal's group takes the new name. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class EditGroupActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private fun portalName(jid: String) = ApiUtils.apiGetGroup(jid).use { JSONObject(it.body!!.string()).getString("name") }

    @Test
    fun doneRenamesTheGroup() {
        PortalDevice.signIn("111111")
        val jid = ApiUtils.apiCreateGroup("""{"name":"Team","members":["bob@localhost"]}""")
            .use { JSONObject(it.body!!.string()).getString("jid") }
        AppDatabase.getGroupDao().insert(Group2().apply {
            this.jid = jid; name = "Team"; joined = true; admin = true; disbanded = false; removed = false
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), EditGroupActivity::class.java).putExtra("EXTRA_GROUP_JID", jid)
        val activity = Robolectric.buildActivity(EditGroupActivity::class.java, intent).setup().get()
        PortalDevice.awaitOnMain { activity.groupNameEt.text.toString() == "Team" }

        activity.groupNameEt.setText("Dream team")
        activity.findViewById<View>(R.id.done).performClick()
        PortalDevice.awaitOnMain { activity.isFinishing && portalName(jid) == "Dream team" }

        assertEquals("Dream team", portalName(jid))
    }
}

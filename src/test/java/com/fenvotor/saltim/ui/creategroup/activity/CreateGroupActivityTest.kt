package com.fenvotor.saltim.ui.creategroup.activity

import android.content.Intent
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J30: the new-group screen makes the group on the portal and keeps it here, with its members. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class CreateGroupActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun doneCreatesTheGroupWithTheChosenMembers() {
        PortalDevice.signIn("111111")
        val intent = Intent(RuntimeEnvironment.getApplication(), CreateGroupActivity::class.java)
            .putExtra("EXTRA_GROUP_MEMBER_JIDS", arrayOf("bob@localhost", "carol@localhost"))
        val activity = Robolectric.buildActivity(CreateGroupActivity::class.java, intent).setup().get()

        activity.groupName.setText("Lunch club")
        activity.findViewById<View>(R.id.done).performClick()
        PortalDevice.awaitOnMain { activity.isFinishing }

        val group = AppDatabase.getGroupDao().loadAll().single()
        assertEquals("Lunch club", group.name)
        assertTrue(group.admin)
        assertEquals(listOf("alice@localhost", "bob@localhost", "carol@localhost"), group.members.map { it.jid }.sorted())
    }
}

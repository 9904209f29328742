/*
 * Creates a group through the real screen against the portal test servers, which start once for
 * the class. After sign-in the screen gets two member jids as an extra, a name is typed and done
 * is pressed. The test waits on the main thread until the screen finishes and an activity start is
 * queued. It then checks the opened chat and the stored group's name, admin flag, members and
 * messages.
 */
package com.fenvotor.saltim.ui.creategroup.activity

import android.content.Intent
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The new-group screen makes the group on the portal, keeps it here with its members and opens its chat. */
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

        activity.groupName.setText("Ski trip")
        activity.findViewById<View>(R.id.done).performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below can still
        // take it.
        PortalDevice.awaitOnMain { activity.isFinishing && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }

        // The app opens the new group's chat, which the notice of its making puts in the Messages tab.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GroupConversationActivity::class.java.name, opened.component!!.className)
        val group = SaltIMApplication.instance.groupRepository.getGroup(opened.getStringExtra("EXTRA_JID"))!!
        assertEquals("Ski trip", group.name)
        assertTrue(group.admin)
        // Alice is expected although only bob and carol were passed in; sorting removes any
        // dependence on member order.
        assertEquals(listOf("alice@localhost", "bob@localhost", "carol@localhost"), group.members.map { it.jid }.sorted())
        assertTrue(AppDatabase.getMessageDao().loadAll().any { it.group_jid == group.jid })
    }
}

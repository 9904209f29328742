/*
 * Checks the contact picker in single-message mode. Broker details are loaded, two contacts with
 * the message capability are stored, and the picker is started with COMMS_TYPE 0. Once the list
 * settles, tapping one row must show the single-message button. Pressing that button must start
 * the one-to-one chat for that contact's jid and finish the picker.
 */
package com.fenvotor.saltim.ui.contactselector

import android.content.Intent
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.loadBrokerDetails
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's message button: one contact is picked and the chat with them opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ContactSelectorActivityTest {

    @Test
    fun aPickedContactsChatOpens() {
        val app = RuntimeEnvironment.getApplication()
        loadBrokerDetails()
        for ((jid, name) in listOf("bob@localhost" to "Bob Brown", "carol@localhost" to "Carol Clark")) {
            // Each contact gets an empty jids list and only the message capability, which is what
            // the picker lists here.
            AppDatabase.getContactDao().insert(Contact().apply {
                this.jid = jid; this.name = name; jids = emptyList(); capabilities = listOf(Contact.CAPABILITY_MESSAGES)
            })
        }
        val intent = Intent(app, ContactSelectorActivity::class.java).putExtra("COMMS_TYPE", 0)
        val screen = Robolectric.buildActivity(ContactSelectorActivity::class.java, intent).setup().get()
        val root = screen.window.decorView
        // The list fills after setup, so the Boolean from settle is asserted; the test fails if
        // Carol never shows.
        assertTrue(settle(screen) { root.withText("Carol Clark") != null })
        // Group chats are not allowed for this user: no new group to start.
        assertNull(root.withText(app.getString(R.string.new_group_chat)))

        // A missing row makes the !! throw, so the test stops here rather than clicking nothing.
        root.rowWithText("Carol Clark")!!.performClick()
        assertTrue(settle(screen) { screen.singleMessageButton.isShown })
        screen.singleMessageButton.performClick()

        // The next started intent is taken from the application's shadow; its component and jid
        // extra identify which chat opened.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SingleConversationActivity::class.java.name, next.component!!.className)
        assertEquals("carol@localhost", next.getStringExtra(SingleConversationActivity.Launcher.EXTRA_JID))
        assertTrue(screen.isFinishing)
    }
}

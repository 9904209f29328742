/*
 * Tests FindMessageByIDActivity, whose search bar is a Compose view, by driving its semantics tree
 * directly. search() flattens the unmerged tree, calls the SetText action of the first node that
 * has one, then calls OnClick on the first clickable node that cannot take text. The test stores
 * message "p-42", searches "p-41" and waits for the not-found text, then searches " p-42 " and
 * waits for the details.
 */
package com.fenvotor.saltim.ui.activities

import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Find message by ID: the packet id typed in the search bar shows that message's details, or that there is none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class FindMessageByIDActivityTest {

    /**
     * Pre-order flattening: the node itself, then each child's subtree in order.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun search(screen: FindMessageByIDActivity, packetId: String) {
        val bar = screen.findViewById<ComposeView>(androidx.appcompat.R.id.search_bar)
        // The ComposeView's first child is its root, cast to ViewRootForTest to get the semantics
        // owner. The unmerged tree keeps the text field and the button as separate nodes.
        val nodes = (bar.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode.all()
        // action!! throws if the text node exposes SetText without an action.
        nodes.first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(packetId))
        ScreenHelpers.settle(screen) { false }
        // Nodes with SetText are excluded, so the text field is never taken for the search button.
        // The button is looked up in the list collected before the text was set.
        nodes.first { SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config }
            .config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun showsTheMessageWithTheTypedId() {
        AppDatabase.getMessageDao().insert(Message2().apply {
            // sent_time shares the same Date object as created_time.
            packet_id = "p-42"; correlation_id = "c-42"; body = "See you at noon"; related_jid = "bob@localhost"; created_time = Date(); sent_time = created_time
        })
        val screen = Robolectric.buildActivity(FindMessageByIDActivity::class.java).setup().get()
        ScreenHelpers.settle(screen) { false }

        search(screen, "p-41")
        PortalDevice.awaitOnMain { screen.unableToFindMessageIdText.visibility == View.VISIBLE }
        // The padded input must still find "p-42" and show it without spaces, so the screen trims
        // what was typed.
        search(screen, " p-42 ")
        PortalDevice.awaitOnMain { screen.messageDetailsLayout.visibility == View.VISIBLE }
        // The not-found text left by the failed "p-41" search must be hidden again once a message
        // is found.
        assertEquals(View.GONE, screen.unableToFindMessageIdText.visibility)
        assertEquals("Message ID: p-42", screen.messageIdText.text.toString())
    }
}

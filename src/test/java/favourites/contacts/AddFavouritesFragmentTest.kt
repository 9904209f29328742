/*
 * Drives a screen that mixes classic views and Compose. The contacts tab is opened, the favourites
 * row tapped and the floating button pressed, after which a ComposeView appears in the content
 * frame. Inside it, taps go through Compose semantics: a node is found by text or content
 * description and its click action is invoked. After Bob is ticked and saved, the Compose screen
 * must close and his stored row must be a favourite.
 */
package favourites.contacts

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.loadBrokerDetails
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.ContactDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On the favourites page the button opens the add-favourites screen; ticking a contact and saving makes it a favourite. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class AddFavouritesFragmentTest {

    /**
     * Depth-first search of the view tree that returns the first ComposeView found, or null if
     * there is none.
     */
    private fun View.composeView(): ComposeView? = when (this) {
        is ComposeView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).composeView() }
        else -> null
    }

    /** The node (merged, as a user's tap reaches it) that shows [label] as text or content description. */
    private fun SemanticsNode.find(label: String): SemanticsNode? {
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return if (label in texts) this else children.firstNotNullOfOrNull { it.find(label) }
    }

    private fun tap(screen: View, label: String) {
        // The ComposeView's first child is cast to ViewRootForTest to reach its semantics owner.
        val root = (screen.composeView()!!.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        // Both !! make the test fail if no node shows the label or the node has no click action.
        root.find(label)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun aTickedContactBecomesAFavourite() {
        loadBrokerDetails()
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })
        val main = openMainTab(R.id.tab_contacts)
        val frame = main.findViewById<View>(R.id.content_frame)
        frame.rowWithText(main.getString(R.string.favourites))!!.performClick()
        // Here settle is called only to let the screen run; its result is not checked.
        settle(main) { false }

        main.fab!!.performClick()
        assertTrue(settle(main) { frame.composeView() != null })
        tap(frame, "Bob Brown")
        settle(main) { false }
        tap(frame, "Tick Button")

        // The Compose screen closing is taken as the save having finished, before the database is
        // read.
        assertTrue(settle(main) { frame.composeView() == null })
        val bob = AppDatabase.getContactDao().queryBuilder().where(ContactDao.Properties.Jid.eq("bob@localhost")).unique()
        assertEquals(true, bob.favourite)
    }
}

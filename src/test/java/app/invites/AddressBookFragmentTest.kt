package app.invites

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.loadBrokerDetails
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J09: the contacts tab's Users page lists the contacts; a tap opens the contact's info. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class AddressBookFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theUsersPageListsTheContactsAndOpensOne() {
        loadBrokerDetails()
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })

        val main = openMainTab(R.id.tab_contacts)
        val root = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main) { root.withText("Bob Brown") != null })

        root.rowWithText("Bob Brown")!!.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ContactInfoActivity::class.java.name, next.component!!.className)
        assertEquals("bob@localhost", next.getStringExtra("CONTACT"))
    }

    /** After sign-in the app connects, and the roster it then gets from the portal fills the open Users page. */
    @Test
    fun afterSignInThePortalsRosterFillsTheUsersPage() {
        PortalDevice.startServers()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broker_host", "localhost:8443").commit()
        Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val signIn = Robolectric.buildActivity(SaltAuthenticatorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        signIn.findViewById<EditText>(R.id.domain_input_edit_text).setText("ACME")
        signIn.findViewById<EditText>(R.id.passcode_input_edit_text).setText("111111")
        signIn.findViewById<Button>(R.id.login).performClick()
        assertTrue(settle(signIn, 30_000) { shadowOf(app).nextStartedActivity != null })

        val main = openMainTab(R.id.tab_contacts)
        val root = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main, 30_000) { root.withText("Bob Brown") != null && root.withText("Carol Clark") != null })
    }

    /** Coming back from the add-favourites screen, searching still filters the Users page. */
    @Test
    fun searchFiltersTheUsersPageAfterAddingFavourites() {
        loadBrokerDetails()
        for ((jid, name) in listOf("bob@localhost" to "Bob Brown", "carol@localhost" to "Carol Clark")) {
            AppDatabase.getContactDao().insert(Contact().apply { this.jid = jid; this.name = name; jids = emptyList() })
        }
        val main = openMainTab(R.id.tab_contacts)
        val root = main.findViewById<View>(R.id.content_frame)
        root.rowWithText(main.getString(R.string.favourites))!!.performClick()
        settle(main) { false }
        main.fab!!.performClick()
        settle(main) { false }
        main.onBackPressedDispatcher.onBackPressed()
        settle(main) { root.rowWithText(main.getString(R.string.users)) != null }
        root.rowWithText(main.getString(R.string.users))!!.performClick()
        assertTrue(settle(main) { root.withText("Bob Brown") != null })

        val toolbar = main.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        val search = toolbar.menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("Carol", false)

        assertTrue(settle(main) { root.withText("Bob Brown") == null })
        assertTrue(root.withText("Carol Clark") != null)
    }
}

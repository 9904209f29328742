/*
 * Drives the main screen's contacts tab through ScreenHelpers. openMainTab opens the tab, settle
 * runs the screen until a condition holds and returns whether it did, and withText and rowWithText
 * find views by their text. A tap's result is read from the next activity the application started.
 * Some tests store contacts directly; others start the local portal servers and sign in, so the
 * contacts come from the roster.
 */
package app.invites

import android.content.Intent
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.dimens.AppComponent
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.loadBrokerDetails
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import kotlinx.coroutines.runBlocking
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
import preferences.PreferenceService

/** The contacts tab's Users page lists the contacts; a tap opens the contact's info. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class AddressBookFragmentTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theUsersPageListsTheContactsAndOpensOne() {
        loadBrokerDetails()
        // Bob is the only contact, stored straight in the table.
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })

        val main = openMainTab(R.id.tab_contacts)
        val root = main.findViewById<View>(R.id.content_frame)
        // Waits for the list to load; the test fails if Bob's name never shows.
        assertTrue(settle(main) { root.withText("Bob Brown") != null })

        root.rowWithText("Bob Brown")!!.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ContactInfoActivity::class.java.name, next.component!!.className)
        // The contact's jid travels under the "CONTACT" extra.
        assertEquals("bob@localhost", next.getStringExtra("CONTACT"))
    }

    /** With inviting allowed, the empty Users page's Invite button opens the invite screen on its invite page. */
    @Test
    fun theEmptyUsersPagesInviteButtonOpensTheInvitePage() {
        loadBrokerDetails()
        // No contacts are stored, so the Users page is empty and shows the Invite button found
        // below.
        PreferenceService(app).setBoolean("CAN_INVITE", true)
        val main = openMainTab(R.id.tab_contacts)
        main.findViewById<View>(R.id.content_frame).withText(main.getString(R.string.invite))!!.performClick()

        // The invite screen is built from the started intent, so whatever page that intent asks
        // for is honoured; the tab at the pager's current item must be titled Invite.
        val invite = Robolectric.buildActivity(ClientInviteActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(main.getString(R.string.invite), invite.tabLayout.getTabAt(invite.viewPager.currentItem)!!.text)
    }

    /** After sign-in the app connects, and the roster it then gets from the portal fills the open Users page. */
    @Test
    fun afterSignInThePortalsRosterFillsTheUsersPage() {
        PortalDevice.startServers()
        // Points the broker at the local portal before the launcher reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broker_host", "localhost:8443").commit()
        // With no account, the launcher's next started activity is the sign-in screen, which is
        // built from that intent.
        Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val signIn = Robolectric.buildActivity(SaltAuthenticatorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        signIn.findViewById<EditText>(R.id.domain_input_edit_text).setText("ACME")
        signIn.findViewById<EditText>(R.id.passcode_input_edit_text).setText("111111")
        signIn.findViewById<Button>(R.id.login).performClick()
        // Waits, with a 30_000 limit, until sign-in starts the next activity.
        assertTrue(settle(signIn, 30_000) { shadowOf(app).nextStartedActivity != null })

        val main = openMainTab(R.id.tab_contacts)
        val root = main.findViewById<View>(R.id.content_frame)
        // Neither name is stored locally, so both come from the portal's roster.
        assertTrue(settle(main, 30_000) { root.withText("Bob Brown") != null && root.withText("Carol Clark") != null })
    }

    /** Bob's roster, fetched once connected, brings alice's new picture and the circles bob is in (the Circles page). */
    @Test
    fun theRosterBringsAContactsNewPictureAndTheUsersCircles() {
        PortalDevice.startServers()
        val app = SaltIMApplication.instance
        PortalDevice.signIn("111111")
        // Alice uploads a four-byte image; the image value returned is what bob's copy of alice
        // must show.
        val picture = runBlocking {
            (app.generatedComponent() as AppComponent).avatarRepository.uploadAvatar(byteArrayOf(-1, -40, -1, -39))
        }!!.image
        PortalDevice.signIn("222222")
        // Bob's stanza sender is made and connected by hand. finally releases it and sets it to
        // null, so the connection does not carry into the screen checks or later tests.
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()
        try {
            PortalDevice.awaitOnMain { app.contactRepository.getContact("alice@localhost")?.image == picture }
        } finally {
            app.stanzaSender?.release()
            app.stanzaSender = null
        }

        val main = openMainTab(R.id.tab_contacts)
        // Page 1 of the pager is the Circles page. Bob is in Engineering and not in Sales, so only
        // Engineering is listed.
        main.findViewById<ViewPager>(R.id.fragment_pager).currentItem = 1
        val root = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main) { root.withText("Engineering") != null })
        assertNull(root.withText("Sales"))
    }

    /** Coming back from the add-favourites screen, searching still filters the Users page. */
    @Test
    fun searchFiltersTheUsersPageAfterAddingFavourites() {
        loadBrokerDetails()
        // Two contacts, so the search can hide one and keep the other.
        for ((jid, name) in listOf("bob@localhost" to "Bob Brown", "carol@localhost" to "Carol Clark")) {
            AppDatabase.getContactDao().insert(Contact().apply { this.jid = jid; this.name = name; jids = emptyList() })
        }
        val main = openMainTab(R.id.tab_contacts)
        val root = main.findViewById<View>(R.id.content_frame)
        // Favourites, then its add button, then back: the path after which the search must still
        // filter Users.
        root.rowWithText(main.getString(R.string.favourites))!!.performClick()
        // A condition that is never true makes settle run the screen for its whole wait, letting
        // pending work finish.
        settle(main) { false }
        main.fab!!.performClick()
        settle(main) { false }
        main.onBackPressedDispatcher.onBackPressed()
        settle(main) { root.rowWithText(main.getString(R.string.users)) != null }
        root.rowWithText(main.getString(R.string.users))!!.performClick()
        assertTrue(settle(main) { root.withText("Bob Brown") != null })

        // The toolbar is found in the decor view by the app-compat action bar id, and the search
        // item is expanded before a query is set.
        val toolbar = main.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        val search = toolbar.menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("Carol", false)

        // "Carol" hides Bob's row and keeps Carol's.
        assertTrue(settle(main) { root.withText("Bob Brown") == null })
        assertTrue(root.withText("Carol Clark") != null)

        // No match: "No results" covers Carol's row, left behind it, so a tap there opens nothing.
        (search.actionView as SearchView).setQuery("zzq", false)
        assertTrue(settle(main) { root.withText("No results") != null })
        // The tap goes 20 px inside the top-left of Carol's row, where "No results" now covers it.
        val at = IntArray(2).also { root.rowWithText("Carol Clark")!!.getLocationInWindow(it) }
        // Clearing earlier starts means only an activity started by this tap would be seen.
        shadowOf(app).clearNextStartedActivities()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20f, at[1] + 20f, 0))
        }
        settle(main) { false }
        // Nothing started, so the tap never reached Carol's row.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

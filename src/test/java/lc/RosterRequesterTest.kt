/*
 * Checks the roster sync against the test portal while signed in as alice. Before each test, a
 * fresh database is opened, the application singleton gets contact and roster-circle repositories
 * over its DAOs, and a passcode sign-in follows. request() starts RosterRequester and pumps the
 * main looper until its listener hands over a result, which it then turns into a Roster or null.
 * One test checks that a fetched roster replaces the stored contacts and leaves an ETag that makes
 * the next fetch return nothing. The other connects the stanza sender and follows an invitation
 * from a notification to the pending invites, and the stanza sender is released after every test.
 */
package lc

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import repositories.ContactRepository
import repositories.RosterCircleRepository
import roster.Roster
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import android.os.Looper

/** Roster sync against the portal of stubs/servers.sh, as the signed-in device alice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class RosterRequesterTest {

    /**
     * Runs once for the class, before any test, so every test talks to servers that are already
     * up.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /**
     * A getter, so each use returns Robolectric's current application rather than one captured
     * when the test object was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // Deleting the file first keeps contacts from earlier tests out of the database, which the
        // exact counts asserted below depend on.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        val app = SaltIMApplication.instance
        // The repositories are rebuilt so they use the DAOs of the database that setupDb just
        // opened, not those of an earlier one.
        app.contactRepository = ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao())
        app.rosterCircleRepository = RosterCircleRepository(AppDatabase.getRosterCircleDao())
        PortalDevice.signIn("111111")
    }

    private fun request(): Roster? {
        // Capacity 1 is enough because the loop below only waits for the first result.
        val results = ArrayBlockingQueue<Any>(1)
        RosterRequester.requestRoster(context, object : ApiAsyncTaskListener {
            override fun onComplete(result: Any?) {
                // ArrayBlockingQueue rejects null, so a null result (no new roster) is stored as a
                // non-null marker; this still ends the wait, and the `as? Roster` cast at the end
                // turns the marker back into null.
                results.put(result ?: "unchanged")
            }
        })
        // The wait is capped at 20 seconds of wall time; if nothing arrives by then, poll returns
        // null and request() returns null.
        val end = System.currentTimeMillis() + 20_000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // Each round runs 100 ms of main-looper work, so callbacks posted to the main thread
            // run; the sleep then gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        return results.poll() as? Roster
    }

    @Test
    fun rosterReplacesTheContactsAndIsNotFetchedAgainUnchanged() {
        val repository = SaltIMApplication.instance.contactRepository
        // This contact is not in the portal's roster, so the asserted list of exactly bob and
        // carol shows that the roster replaced the stored contacts rather than adding to them.
        repository.dao.insert(com.fenvotor.saltim.db.Contact().apply { jid = "gone@localhost"; name = "Gone"; jids = emptyList() })

        val roster = request()

        assertEquals(listOf("bob@localhost", "carol@localhost"), roster!!.contacts!!.map { it.jid })
        assertEquals(listOf("Bob Brown", "Carol Clark"), repository.getContacts().map { it.name })
        // The default is an empty string, so a non-empty value means the fetch stored an ETag.
        val eTag = SettingsStore.getString("roster_etag", "")
        assertEquals(true, eTag.isNotEmpty())

        // The stored ETag makes the portal answer 304: nothing is replaced.
        assertNull(request())
        // After the 304 answer, the two contacts from the first fetch are still stored.
        assertEquals(2, repository.getContacts().size)
    }

    /**
     * Someone invited the user's address: the roster the app fetches once connected finds the inviter, the app
     * tells the user, and the contact picker leads to the invitation among the pending invites.
     */
    @Test
    fun anInvitationFoundByTheRosterLeadsFromTheContactPickerToThePendingInvites() {
        // The invitation is created while still signed in from signIn(); close() releases the HTTP
        // response body.
        ApiUtils.apiInvite("""{"contact_point":"carol@acme.example","alias":"Carol","type":"email"}""").close()
        // Signs in again with another passcode, so the roster fetched after connecting belongs to
        // the invited user.
        PortalDevice.signIn("333333")
        val app = SaltIMApplication.instance
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Waits on the main thread until the notification with id 4 has been posted.
        PortalDevice.awaitOnMain { notifications.getNotification(4) != null }

        // COMMS_TYPE 0 is passed as the picker's launch mode.
        val pickerIntent = Intent(context, ContactSelectorActivity::class.java).putExtra("COMMS_TYPE", 0)
        Robolectric.buildActivity(ContactSelectorActivity::class.java, pickerIntent).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the pending main-looper work lets the click's activity start reach the shadow
        // application, where nextStartedActivity picks it up.
        shadowOf(Looper.getMainLooper()).idle()
        // The invites screen is built from the exact intent the picker started, so its extras
        // choose the page asserted next.
        val invites = Robolectric.buildActivity(ClientInviteActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        // Page index 1 is the second page of the view pager.
        assertEquals(1, invites.viewPager.currentItem)
        val received = invites.findViewById<View>(R.id.received_invitation_recyclerview)
        // settle repeats the check until the inviter's name shows in the received-invitations
        // list.
        assertTrue(settle(invites) { received.withText("Alice Adams") != null })
    }

    @After
    fun release() {
        // The safe call covers tests that never created a stanza sender; setting it to null makes
        // the next initStanzaSender start from nothing.
        SaltIMApplication.instance.stanzaSender?.release()
        SaltIMApplication.instance.stanzaSender = null
    }
}

/*
 * Drives the invite screen end to end against the portal stub. Setup wipes and reopens alice's
 * database, signs in, waits until the hello has stored CAN_INVITE, and then connects the stanza
 * sender. The test enters one SMS invite and one e-mail invite through their fragments. It reads
 * the portal's JSON state file to check that each invite arrived with its type, waits for the
 * roster sync, finds both rows in the pending list, and revokes them one at a time. The companion
 * starts the shared servers once per class, and release drops the stanza sender so that the next
 * test builds its own.
 */
package app.misc

import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import preferences.PreferenceService
import java.io.File
import java.util.UUID

/**
 * Guest invites from the invite screen, as the signed-in and connected device alice: one by SMS and one by
 * e-mail reach the portal with their types and stay pending (through the roster sync that follows the connection)
 * until one is revoked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SendInviteTaskTest {

    /**
     * Runs once before any test in this class, so every test here talks to the same running
     * servers and the same state file.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = SaltIMApplication.instance

    @Before
    fun signIn() {
        val context = RuntimeEnvironment.getApplication()
        // Deleting the database file first makes each test start with no contacts, invites or
        // roster left over from an earlier test.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        PortalDevice.signIn("111111")
        // The sign-in's hello brings the account's settings, CAN_INVITE among them.
        HelloTask(null, false).execute()
        // Polls for the flag instead of assuming the hello finished during execute, so the invite
        // screen opens only once CAN_INVITE is true in preferences.
        PortalDevice.awaitOnMain { PreferenceService(context).getBoolean("CAN_INVITE", false) }
        app.initStanzaSender()
        // initStanzaSender must run first: it is what fills stanzaSender, and the !! throws if the
        // field is still null.
        app.stanzaSender!!.connectAsync()
    }

    @After
    fun release() {
        // Releasing the sender and clearing the field lets the next test's initStanzaSender build
        // a fresh one instead of reusing this connection.
        app.stanzaSender?.release()
        app.stanzaSender = null
    }

    /** Alice's invites the portal holds, by contact point. */
    private fun portalInvites(): Map<String, JSONObject> {
        // Reads the stub's state file directly, so the checks see what the server stored rather
        // than what the app shows. Only entries from alice count, and if two entries share a
        // contact point, associateBy keeps the last one.
        val invites = JSONObject(File("target/servers/portal-state.json").readText()).getJSONArray("invites")
        return (0 until invites.length()).map { invites.getJSONObject(it) }.filter { it.getString("from") == "alice" }
            .associateBy { it.getString("contact_point") }
    }

    @Test
    fun smsAndEmailInvitesReachThePortalWithTheirTypesAndArePendingUntilRevoked() {
        // Six random digits keep invites from repeated runs apart in the shared portal state. For
        // example, "7400 123456" is typed as "07400 123456", and the test expects the portal to
        // hold it as "+44 7400 123456".
        val number = "7400 ${(100000..999999).random()}"
        val email = "guest-${UUID.randomUUID()}@example.com"
        val screen = Robolectric.buildActivity(ClientInviteActivity::class.java).setup().get()

        val sms = screen.inviteFragment.smsFragment
        // Waits for the country list and a filled-in code before overriding that code, so the
        // value set on the next line comes after the screen's own load.
        assertTrue(settle(screen) { sms.countryToRegion.isNotEmpty() && sms.countryCodeHolder.text.isNotEmpty() })
        sms.countryCodeHolder.text = "United Kingdom +44" // picked from the country list
        sms.phoneInput.setText("0$number")
        sms.send.performClick()
        // The send button being enabled again and the input being cleared are taken as the sign
        // that the request finished; this call is allowed up to 20 seconds.
        assertTrue(settle(screen, 20_000) { sms.send.isEnabled && sms.phoneInput.text.isEmpty() })

        // Page index 1 of the invite fragment's pager is the e-mail form.
        screen.inviteFragment.viewPager.currentItem = 1
        val byEmail = screen.inviteFragment.emailFragment
        byEmail.contactName.setText("Erin Guest")
        byEmail.emailInput.setText(email)
        byEmail.send.performClick()
        assertTrue(settle(screen, 20_000) { byEmail.send.isEnabled && byEmail.emailInput.text.isEmpty() })

        // The SMS entry is looked up under the number with its leading 0 dropped and the +44
        // prefix added, which is the form the test expects the portal to store.
        assertEquals("sms", portalInvites()["+44 $number"]?.getString("type"))
        assertEquals("email", portalInvites()[email]?.getString("type"))

        // The roster the app fetched once connected (its invites replace the stored ones) keeps both pending.
        PortalDevice.awaitOnMain { SettingsStore.getString("roster_etag", "").isNotEmpty() }
        // Page index 1 of the screen's own pager holds the pending-invites list that the roster
        // sync filled.
        screen.viewPager.currentItem = 1
        val pending = screen.findViewById<View>(R.id.invited_recyclerview)
        assertTrue(settle(screen) { pending.withText("+44 $number") != null && pending.withText(email) != null })

        fun revoke(shown: String) {
            var row = pending.withText(shown)!!
            // Climbs from the view holding the matched text up through its parents until one
            // contains the row's negative button, which is the revoke control.
            while (row.findViewById<View>(R.id.negative_button) == null) row = row.parent as View
            row.findViewById<View>(R.id.negative_button).performClick()
            assertTrue(settle(screen, 20_000) { pending.withText(shown) == null })
            // Revoking must remove the invite from the portal as well as from the list on screen.
            assertNull(portalInvites()[shown])
        }
        revoke("+44 $number")
        // Revoking the SMS invite must leave the e-mail invite still shown.
        assertTrue(pending.withText(email) != null)
        revoke(email)
    }
}

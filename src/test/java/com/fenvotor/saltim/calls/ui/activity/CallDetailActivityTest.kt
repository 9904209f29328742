/*
 * Seeds the database with one contact, one conference record and its three participants. It then
 * opens CallDetailActivity on that record and checks both the names shown and the intent that
 * calling again starts.
 */
package com.fenvotor.saltim.calls.ui.activity

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.db.ConferenceParticipant
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A logged conference shows its participants; calling again picks the same people for a new conference. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class CallDetailActivityTest {

    @Test
    fun aConferenceShowsItsPeopleAndCallsThemAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Signed in as alice, as sign-in leaves the app.
        AccountManager.get(app).addAccountExplicitly(Account("alice@localhost", app.getString(R.string.account_id)), "pw", null)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_complete", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
        // Only bob has a stored contact, so his row shows the contact's name "Bob Brown". Carol's
        // row shows her participant name "carol", and alice's shows the "you" string.
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })
        // The record is built with a null id, and the participants and the intent read call.id
        // after this insert, so the insert must come before them.
        val call = CallRecord(null, "conf-1", null, "Planning", Date(), 125_000, true, false, true)
        AppDatabase.getCallDao().insert(call)
        for (jid in listOf("alice@localhost", "bob@localhost", "carol@localhost")) {
            // Each participant's name is the jid's part before '@', so "carol@localhost" gives
            // "carol".
            AppDatabase.getConferenceParticipantDao().insert(ConferenceParticipant(null, call.id, jid, jid.substringBefore('@')))
        }

        val intent = Intent(app, CallDetailActivity::class.java).putExtra(CallDetailActivity.EXTRA_CALL_ID, call.id)
        val screen = Robolectric.buildActivity(CallDetailActivity::class.java, intent).setup().get()
        val root = screen.window.decorView
        // settle polls until the title and bob's contact name both show, because the screen fills
        // in after it is set up.
        assertTrue(settle(screen) { root.withText("Planning") != null && root.withText("Bob Brown") != null })
        assertTrue(root.withText("carol") != null && root.withText(app.getString(R.string.you)) != null)

        screen.findViewById<View>(R.id.call_again_button).performClick()
        var next: Intent? = null
        // nextStartedActivity is consumed on read, so the condition keeps the first non-null
        // intent in next.
        assertTrue(settle(screen) { shadowOf(app).nextStartedActivity?.also { next = it } != null })
        assertEquals(ContactSelectorActivity::class.java.name, next!!.component!!.className)
        assertEquals(1, next!!.getIntExtra("COMMS_TYPE", -1))
        // Alice, the signed-in account, is left out of the preselected members, and bob and carol
        // keep the order they were inserted in.
        assertEquals(listOf("bob@localhost", "carol@localhost"), next!!.getStringArrayListExtra("SELECTED_MEMBERS"))
    }
}

/*
 * Checks the contact's last-active status on ContactInfoActivity against the portal servers, which
 * are started once for the class. The order matters: apiHello is called under the first sign-in,
 * and then the second sign-in takes its place. Only then is bob's contact row inserted and the
 * screen built for him. The test passes once contact_status reads the app's R.string.online text.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A contact's info screen shows when the portal last saw the contact. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ContactInfoLastActiveTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun aContactSeenJustNowShowsAsOnline() {
        // Bob's device talks to the portal, then this device signs in as alice.
        PortalDevice.signIn("222222")
        // Only the call matters here; close() releases the response without reading its body.
        ApiUtils.apiHello("{}").close()
        PortalDevice.signIn("111111")
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = "bob@localhost"; name = "Bob"; jids = listOf("bob@localhost"); capabilities = listOf(Contact.CAPABILITY_MESSAGES)
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity::class.java).putExtra("CONTACT", "bob@localhost")
        // The screen is built for bob's jid through the same "CONTACT" extra that
        // ContactInfoActivityTest uses.
        val screen = Robolectric.buildActivity(ContactInfoActivity::class.java, intent).setup().get()

        val status = screen.findViewById<TextView>(R.id.contact_status)
        // The status is not checked once right after setup(); the condition is handed to
        // PortalDevice.awaitOnMain, which evaluates it on the main thread.
        PortalDevice.awaitOnMain { status.text.toString() == screen.getString(R.string.online) }
    }
}

/*
 * Opens MainActivity with a tab index in EXTRA_SHOW_TAB and checks the bottom navigation. With
 * broadcasts on, index 2 selects messages. Once the broadcast_channels preference is off, index 1
 * selects it and the broadcasts item is gone, so the indices shift with that item. On the calls
 * tab the floating button must start the contact picker with COMMS_TYPE 3.
 */
package com.fenvotor.saltim.ui.main

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's tabs: which one EXTRA_SHOW_TAB opens, and what each tab's button starts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(showTab: Int): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_TAB, showTab)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs what setup posted to the main looper, so the tab selection is in place before
        // callers assert.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun theMessagesTabMovesRightWhenTheBroadcastsTabIsThere() {
        assertEquals(R.id.tab_messages, open(2).bottomNavBar.selectedItemId)
        // Written with commit() before the second open, so that activity is created with the
        // setting already off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("broadcast_channels", false).commit()
        val withoutBroadcasts = open(1)
        assertEquals(R.id.tab_messages, withoutBroadcasts.bottomNavBar.selectedItemId)
        assertEquals(null, withoutBroadcasts.bottomNavBar.menu.findItem(R.id.tab_broadcasts))
    }

    @Test
    fun theCallsTabsButtonPicksOneContactToCall() {
        val main = open(2)
        main.bottomNavBar.selectedItemId = R.id.tab_calls
        // Lets the tab change take effect before the floating button is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.fab!!.visibility)
        main.fab!!.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ContactSelectorActivity::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("COMMS_TYPE", -1))
    }
}

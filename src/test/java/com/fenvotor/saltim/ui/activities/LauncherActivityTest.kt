/*
 * Tests which screen LauncherActivity starts for a signed-in user. signedIn() adds an account,
 * marks setup as complete and writes any extra flags to the default preferences. launch() builds
 * the launcher with an ACTION_MAIN intent, asserts that it finishes itself, and returns the intent
 * it started. Three cases are covered: no flags opens MainActivity, pin_enabled opens
 * LockScreenActivity, and force_pin_enabled with pin_enabled opens PassCodeSetupActivity in setup
 * mode.
 */
package com.fenvotor.saltim.ui.activities

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.preference.PreferenceManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screen the launcher opens for a signed-in user, from the settings the app keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class LauncherActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun signedIn(vararg settings: Pair<String, Any>) {
        // The account type comes from the app's R.string.account_id resource.
        val account = Account("alice@localhost", app.getString(R.string.account_id))
        AccountManager.get(app).addAccountExplicitly(account, "alice-secret-1", null)
        // setup_complete is always true here; the extra settings go into the same editor.
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_complete", true)
        // Only Boolean and String values are written; a value of any other type is skipped.
        settings.forEach { (key, value) ->
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is String -> editor.putString(key, value)
            }
        }
        // commit() writes the values synchronously, before the launcher reads them.
        editor.commit()
    }

    private fun launch(): Intent {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // The launcher must finish itself after starting the next screen.
        assertTrue(launcher.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun opensTheMainScreenOfASignedInUser() {
        signedIn()
        assertEquals(MainActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun asksForThePinWhenOneIsSet() {
        signedIn("pin_enabled" to true)
        // pin_enabled alone leads to the lock screen.
        assertEquals(LockScreenActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun setsUpAForcedPinFirst() {
        // With both flags set, the forced setup is chosen over the lock screen.
        signedIn("force_pin_enabled" to true, "pin_enabled" to true)
        val next = launch()
        assertEquals(PassCodeSetupActivity::class.java.name, next.component!!.className)
        assertEquals("SETUP", next.getStringExtra("MODE"))
        // EXTRA_INITIAL must be true; the false default makes a missing extra fail the assertion.
        assertTrue(next.getBooleanExtra("EXTRA_INITIAL", false))
    }
}

/*
 * Drives the passcode setup screen in SETUP and DURESS modes by typing codes as key events through
 * enter(). It then reads the stored PINs and flags back from PreferenceService.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Looper
import android.view.KeyEvent
import com.fenvotor.saltim.TestSaltIMApplication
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
import java.time.Duration

/** Passcode setup: a new PIN entered twice is stored; a duress PIN needs the current PIN and differs from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class PassCodeSetupActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val preferences get() = PreferenceService(app)

    /**
     * The mode reaches the activity in the intent made by the screen's IntentBuilder.
     */
    private fun open(mode: PassCodeSetupActivity.Mode): PassCodeSetupActivity {
        val intent = PassCodeSetupActivity.IntentBuilder.createIntent(app, mode)
        return Robolectric.buildActivity(PassCodeSetupActivity::class.java, intent).setup().get()
    }

    /**
     * Types each code digit by digit, offset from KEYCODE_0. It then advances the main looper 1100
     * ms, so the screen handles that code before the next one starts.
     */
    private fun enter(screen: PassCodeSetupActivity, vararg codes: String) = codes.forEach { code ->
        code.forEach { screen.onKeyUp(KeyEvent.KEYCODE_0 + (it - '0'), null) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    }

    @Test
    fun aNewPinEnteredTwiceIsStoredAndTurnsTheLockOn() {
        val screen = open(PassCodeSetupActivity.Mode.SETUP)
        enter(screen, "13579", "24680")
        // The two codes differ, so nothing is stored; the next pair matches, and that PIN is
        // stored.
        assertNull(preferences.pin)
        enter(screen, "13579", "13579")
        assertEquals("13579", preferences.pin)
        assertTrue(preferences.getBoolean("pin_enabled", false))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aDuressPinFollowsTheCurrentPinAndMustDifferFromIt() {
        preferences.enableSaveAndPersistPin("13579")
        val screen = open(PassCodeSetupActivity.Mode.DURESS)
        // The codes go in order: the current PIN, that same PIN again, then 11111 twice. Only
        // 11111 ends up as the duress PIN, so the repeat of the current PIN isn't taken.
        enter(screen, "13579", "13579", "11111", "11111")
        assertEquals("11111", preferences.duressPin)
        assertTrue(preferences.getBoolean("duress_pin_enabled", false))
    }
}

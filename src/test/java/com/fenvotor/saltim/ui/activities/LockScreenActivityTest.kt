/*
 * Exercises the PIN lock screen: it stores a PIN with PreferenceService, builds the screen, and
 * types digits into it as key events through enter(). One test tries a wrong PIN and then the
 * right one. Another checks the wipe dialog after ten wrong PINs with pin_wipe set. The last sends
 * a screen to the background and brings it back; the lock screen must take its place and later
 * reopen it with the same extras.
 */
package com.fenvotor.saltim.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import preferences.PreferenceService
import java.time.Duration

/** The lock screen: the PIN opens the app, or the screen it locked; with "pin_wipe" on, too many wrong PINs wipe it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class LockScreenActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Stores the PIN before building the screen, so setup() creates it with a PIN already in
     * place.
     */
    private fun lockScreen(pin: String): LockScreenActivity {
        PreferenceService(app).enableSaveAndPersistPin(pin)
        return Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
    }

    private fun enter(screen: LockScreenActivity, code: String) {
        // Each digit maps to its key code by its offset from KEYCODE_0, because Android numbers
        // the keys 0 to 9 consecutively: '7' gives KEYCODE_0 + 7, which is KEYCODE_7.
        code.forEach { screen.onKeyUp(KeyEvent.KEYCODE_0 + (it - '0'), null) }
        // Moves the main looper's clock 600 ms ahead, so work the screen posted with a delay after
        // the last digit runs before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun theRightPinOpensTheMainScreen() {
        val screen = lockScreen("13579")
        enter(screen, "24680")
        // The wrong PIN starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        enter(screen, "13579")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theTenthWrongPinWipesTheAppWhenWipingIsOn() {
        PreferenceService(app).setBoolean("pin_wipe", true)
        val screen = lockScreen("13579")
        val shownBefore = ShadowDialog.getLatestDialog()
        repeat(9) { enter(screen, "24680") }
        // Nine wrong PINs leave the latest dialog the same object as before, so no new dialog
        // appears until the tenth.
        assertSame(shownBefore, ShadowDialog.getLatestDialog())
        enter(screen, "24680")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog and draining the looper leaves no stored PIN.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(PreferenceService(app).pin)
    }

    @Test
    fun aScreenThatComesBackLockedReopensWithItsWholeIntentAfterThePin() {
        PreferenceService(app).enableSaveAndPersistPin("13579")
        PreferenceService(app).setBoolean("setup_complete", true)
        // Android installs the manifest's providers (androidx.startup: ProcessLifecycleOwner); Robolectric doesn't.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The extra is a long array, which has to come through the lock screen unchanged for the
        // final check.
        val forward = Intent(app, ForwardContactSelectorActivity::class.java).putExtra("EXTRA_MSG_IDS", longArrayOf(7))
        val screen = Robolectric.buildActivity(ForwardContactSelectorActivity::class.java, forward).setup()
        screen.pause().stop() // the user leaves the app
        // Advances the clock one second while the screen is stopped, before restart brings it
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.restart() // and comes back to the same screen: the lock screen takes its place

        // The restart starts the lock screen instead of showing the forward screen; that started
        // intent is then used to build it.
        val lock = shadowOf(app).nextStartedActivity
        assertEquals(LockScreenActivity::class.java.name, lock.component!!.className)
        val lockScreen = Robolectric.buildActivity(LockScreenActivity::class.java, lock).setup().get()
        enter(lockScreen, "13579")
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(ForwardContactSelectorActivity::class.java.name, reopened.component!!.className)
        // The long array comes back through getSerializableExtra and must hold the same single id,
        // 7.
        assertTrue(longArrayOf(7).contentEquals(reopened.getSerializableExtra("EXTRA_MSG_IDS") as? LongArray))
    }
}

/*
 * Checks the defaults and storage rules of PreferenceService. A new service over the Robolectric
 * application is made before each test, so every test starts from unset preferences. The tests
 * cover broadcasts, which are on until turned off; the PIN, which is unset at first and, once
 * saved, turns the lock on without being stored in the default plain preferences; STUN and TURN on
 * with forced TURN off; auto-burn, which follows a stored burn delay; screenshots blocked; and the
 * profile taken from the installed portal configuration.
 */
package preferences

import android.content.Context
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import config.PortalConfig
import config.RuntimeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceServiceTest {

    private lateinit var context: Context
    private lateinit var preferenceService: PreferenceService

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        preferenceService = PreferenceService(context)
    }

    @Test
    fun broadcastChannelsAreOnUntilTurnedOff() {
        // With no value stored, broadcasts count as enabled.
        assertTrue(preferenceService.areBroadcastsEnabled())
        preferenceService.setBoolean("broadcast_channels", false)
        assertFalse(preferenceService.areBroadcastsEnabled())
    }

    @Test
    fun noPinIsSetOnAFreshInstall() {
        assertNull(preferenceService.pin)
        // The default passed is false, so a missing key reads as the lock being off.
        assertFalse(preferenceService.getBoolean("pin_enabled", false))
    }

    @Test
    fun savedPinIsKeptInTheSecureStoreAndTurnsTheLockOn() {
        preferenceService.enableSaveAndPersistPin("4711")

        assertEquals("4711", preferenceService.pin)
        assertTrue(preferenceService.getBoolean("pin_enabled", false))
        // Reads all the default shared preferences, so the check below covers every plain value,
        // not one key.
        val plain = PreferenceManager.getDefaultSharedPreferences(context).all
        assertFalse(plain.values.contains("4711"))
    }

    @Test
    fun stunAndTurnAreOnAndForcedTurnIsOffByDefault() {
        assertTrue(preferenceService.isStunEnabled())
        assertTrue(preferenceService.isTurnEnabled)
        assertFalse(preferenceService.forceTurnEnabled)
    }

    @Test
    fun autoBurnIsOnOnlyWithABurnDelayStored() {
        assertFalse(preferenceService.isAutoBurnEnabled())
        // Any stored delay string, here "60", is enough to turn auto-burn on.
        preferenceService.setString("burn_settings", "60")
        assertTrue(preferenceService.isAutoBurnEnabled())
    }

    @Test
    fun screenshotsAreBlockedByDefault() {
        assertFalse(preferenceService.isScreenshotsEnabled)
    }

    @Test
    fun profileIsTheOneTheBrokerDetailsWereInstalledFor() {
        // The first RuntimeConfig argument, "acme", is the name getProfile is expected to return.
        PortalConfig.init(
            RuntimeConfig("acme", "portal.acme.test", "chat.acme.test", "acme.test", null, null,
                "chat.acme.test", null, null, null, null),
            context
        )
        assertEquals("acme", preferenceService.getProfile())
    }
}

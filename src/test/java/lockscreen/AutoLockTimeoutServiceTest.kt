/*
 * Checks when AutoLockTimeoutService counts the lock timeout as expired, using a PreferenceService
 * over the Robolectric application.
 */
package lockscreen

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.PreferenceService

@RunWith(RobolectricTestRunner::class)
class AutoLockTimeoutServiceTest {

    private val preferenceService = PreferenceService(RuntimeEnvironment.getApplication())

    @Test
    fun notExpiredBeforeTheAppWentToTheBackground() {
        // The service was never sent to the background, so there is nothing to time out.
        assertFalse(AutoLockTimeoutService(preferenceService).isExpired())
    }

    @Test
    fun expiredAtOnceWithTheDefaultTimeout() {
        val service = AutoLockTimeoutService(preferenceService)
        service.onEnterBackground()
        // With no duration stored, the timeout is expired at once after onEnterBackground, without
        // any wait.
        assertTrue(service.isExpired())
    }

    @Test
    fun notExpiredWithinTheChosenTimeout() {
        // 60_000 ms is one minute; isExpired is checked right after backgrounding, well within it.
        preferenceService.setAutoLockDuration(60_000L)
        val service = AutoLockTimeoutService(preferenceService)
        service.onEnterBackground()
        assertFalse(service.isExpired())
    }
}

/*
 * Checks that DeviceService creates its device ID once, keeps it under the "deviceId" key of the
 * default shared preferences, and uses an ID already stored there.
 */
package services

import android.content.Context
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun deviceIdIsCreatedOnceAndKeptUnderDeviceId() {
        val first = DeviceService(context).getDeviceId()

        // A second service instance returns the same ID, so the ID is read back from storage
        // rather than made again.
        assertEquals(first, DeviceService(context).getDeviceId())
        assertEquals(first, PreferenceManager.getDefaultSharedPreferences(context).getString("deviceId", null))
    }

    @Test
    fun storedDeviceIdIsUsed() {
        // commit writes the value at once, so the service built on the next line sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("deviceId", "abc123").commit()
        assertEquals("abc123", DeviceService(context).getDeviceId())
    }
}

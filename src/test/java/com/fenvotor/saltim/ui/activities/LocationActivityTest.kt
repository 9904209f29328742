/*
 * Drives the location screen under Robolectric: each test grants fine-location permission, opens
 * the screen through open(), taps the send button and checks what comes back. The first test seeds
 * the shadow location manager's last GPS fix and expects an OK result carrying a map link built
 * from it. The second leaves the fix unset and expects the screen to stay open.
 */
package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The location screen returns the device's location as a map link, with or without the map. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class LocationActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity through its full setup, then drains the main looper so anything posted
     * during creation has run before a test taps a button.
     */
    private fun open(): LocationActivity {
        val activity = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun sendingReturnsTheDevicesLocationAsAMapLink() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52
            longitude = 13.405
        })

        val activity = open()
        activity.findViewById<View>(R.id.send_location).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The link puts the fix's latitude then longitude, comma-separated, after q=: 52.52 and
        // 13.405 give q=52.52,13.405.
        assertEquals("https://www.google.com/maps?q=52.52,13.405", shadowOf(activity).resultIntent.getStringExtra("RESULT_URL"))
    }

    @Test
    fun withoutALocationNothingIsReturned() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val activity = open()
        activity.findViewById<View>(R.id.send_location).performClick()

        // With no last fix set, the tap leaves the screen open.
        assertFalse(activity.isFinishing)
    }
}

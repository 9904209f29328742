package ui.dialogs

import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import preferences.PreferenceService

/** New device alert (J61): once another device joined the account, the main screen names the newest other device and leads to the devices list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class NewDeviceDialogTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theMainScreenNamesTheNewDeviceAndOpensTheDevicesList() {
        // Another device of alice's, then this one (tests running beside this one may add more).
        PortalDevice.signIn("111111")
        PortalDevice.signIn("111111")
        PreferenceService(app).setBoolean("number_of_devices_changed", true)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as NewDeviceDialog
        val description = dialog.findViewById<TextView>(R.id.new_device_description)
        val named = app.getString(R.string.mpop_new_device_added_dialog_body, "")
        PortalDevice.awaitOnMain { description.text.startsWith(named) && description.text.length > named.length }
        assertFalse(PreferenceService(app).getBoolean("number_of_devices_changed", true))

        dialog.findViewById<View>(R.id.new_device_positive_button).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("OPEN_DEVICES", false))
    }
}

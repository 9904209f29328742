/*
 * Checks the new-device alert. This device signs in, connects its stanza sender and gets a
 * passcode from the device repository. Another device ID then uses that passcode, and the test
 * waits until the app records a changed device count. Building MainActivity then shows
 * NewDeviceDialog, which names the other device, clears the flag, and whose positive button opens
 * SettingsActivity on the devices list.
 */
package ui.dialogs

import android.view.View
import android.widget.TextView
import app.dimens.AppComponent
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import java.util.UUID

/**
 * New device alert: once another device joined the account (with a passcode from this one), the portal tells
 * this connected device, and the main screen names the newest other device and leads to the devices list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class NewDeviceDialogTest {

    /**
     * The servers start once for the class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /**
     * A getter, so each use returns the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun release() {
        // Releasing and clearing the stanza sender after the test keeps its connection from
        // running into the next test.
        SaltIMApplication.instance.stanzaSender?.release()
        SaltIMApplication.instance.stanzaSender = null
    }

    @Test
    fun theMainScreenNamesTheNewDeviceAndOpensTheDevicesList() {
        PortalDevice.signIn("111111")
        val application = SaltIMApplication.instance
        application.initStanzaSender()
        application.stanzaSender!!.connectAsync()
        // The passcode request and the portal's notice need a live connection, so the test waits
        // until the XMPP service reports it is connected.
        PortalDevice.awaitOnMain { application.xmppConnectionService.isConnected }

        // The second device signs in with a passcode this one asked for.
        val passcode = runBlocking { (application.generatedComponent() as AppComponent).deviceRepository.dataSource.createPasscode() }!!
        // This device's ID is kept so it can be put back after the other device signs in.
        val thisDevice = PreferenceService(app).getString("deviceId", null)
        // The verify call sends whatever ID is stored, so a new random ID makes the portal see a
        // second device.
        PreferenceService(app).setString("deviceId", "device-" + UUID.randomUUID())
        ApiUtils.apiVerify("""{"domain":"ACME","passcode":"$passcode"}""", passcode).close()
        // With this device's ID back in place, the portal's notice and the dialog refer to this
        // device.
        PreferenceService(app).setString("deviceId", thisDevice)
        // Waits until the app has recorded that the number of devices changed.
        PortalDevice.awaitOnMain { PreferenceService(app).getBoolean("number_of_devices_changed", false) }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity shows the alert as its latest dialog when the flag is set.
        val dialog = ShadowDialog.getLatestDialog() as NewDeviceDialog
        val description = dialog.findViewById<TextView>(R.id.new_device_description)
        // The body string formatted with an empty name gives just its fixed text, so any longer
        // text starting with it contains a device name.
        val named = app.getString(R.string.mpop_new_device_added_dialog_body, "")
        PortalDevice.awaitOnMain { description.text.startsWith(named) && description.text.length > named.length }
        // The default here is true, so false means the dialog cleared the flag rather than the key
        // being missing.
        assertFalse(PreferenceService(app).getBoolean("number_of_devices_changed", true))

        dialog.findViewById<View>(R.id.new_device_positive_button).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        // The OPEN_DEVICES extra makes the settings screen go to the devices list.
        assertTrue(next.getBooleanExtra("OPEN_DEVICES", false))
    }
}

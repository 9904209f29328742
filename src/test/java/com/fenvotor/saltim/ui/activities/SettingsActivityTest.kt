/*
 * Opens the settings screen with settings(), which drains the main looper after setup, and works
 * its rows by clicking them. Two tests check stored preferences and shown text. One signs in to
 * the local portal with mpop_enabled set and waits for the portal's hello reply to report the
 * chosen burn time. The last turns on remote logging, pointed at a collector on this machine, and
 * waits for a matching line in the collector's log file.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import remotelogging.RemoteLogTree
import timber.log.Timber
import java.io.File

/** The settings screen and its option dialogs: what a row changes is stored
 * and shown; the auto-burn time also goes to the portal for the user's other devices. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun settings(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun aToggleRowStoresItsSetting() {
        val screen = settings()
        // Clicking the row's title, not the switch itself, both checks the switch and stores
        // compress_images.
        screen.findViewById<TextView>(R.id.compress_images_title).performClick()
        assertTrue(screen.findViewById<SwitchCompat>(R.id.compress_images_state).isChecked)
        assertTrue(PreferenceService(app).getBoolean("compress_images", false))
    }

    @Test
    fun anOptionChosenInARowsDialogIsStoredAndShown() {
        val screen = settings()
        screen.findViewById<TextView>(R.id.auto_burn_state).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.auto_burn_1hour).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The hour is stored as seconds in a string: 60 × 60 = 3600, shown as 1 hour.
        assertEquals("3600", PreferenceService(app).getString("burn_settings", null))
        assertEquals("1 hour", screen.findViewById<TextView>(R.id.auto_burn_state).text.toString())
    }

    @Test
    fun withSeveralDevicesTheChosenBurnTimeIsPostedToThePortal() {
        PortalDevice.startServers()
        PortalDevice.signIn("111111")
        PreferenceService(app).setBoolean("mpop_enabled", true)
        val screen = settings()
        screen.findViewById<TextView>(R.id.auto_burn_state).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.auto_burn_1day).performClick()
        PortalDevice.awaitOnMain {
            // One day in seconds is 24 × 3600 = 86400. The hello reply is requested again on each
            // check, until its app_settings carry that value.
            JSONObject(ApiUtils.apiHello("{}").body!!.string()).optJSONObject("app_settings")?.optInt("autoburn_ttl") == 86400
        }
    }

    /** Remote logging turned on, with the log host set to the collector on this machine: the app's lines arrive there. */
    @Test
    fun remoteLoggingTurnedOnSendsTheAppsLinesToTheCollector() {
        PortalDevice.startServers()
        val collected = File("target/servers/syslog.log")
        // The collector's file may already hold lines from earlier runs, so its length before the
        // test marks where new lines start.
        val before = collected.length()
        // The developer settings' log host and port (stubs/servers.sh's collector).
        SettingsStore.setString("remote_log_host", "localhost")
        SettingsStore.setInt(6514, "remote_log_port")
        val screen = settings()
        screen.findViewById<SwitchCompat>(R.id.remote_logging_state).performClick()
        try {
            PortalDevice.awaitOnMain {
                // Only text past the old length is searched, for a line with the given tag that
                // mentions remote logging tree in any case.
                collected.readText().drop(before.toInt()).lines().any { it.contains(" android cascade ") && it.contains("remote logging tree", true) }
            }
        } finally {
            // Timber's trees outlive this application: later tests don't log here.
            Timber.forest().filterIsInstance<RemoteLogTree>().forEach { Timber.uproot(it) }
        }
    }
}

/*
 * Tests the path from SettingsActivity into DeveloperSettingsActivity and the remote log host
 * dialog there. fields() collects every EditText in the newest dialog, and confirm() presses that
 * dialog's positive button and drains the main looper. Both helpers work only on the most recent
 * dialog, so each must be called after the click that opens it. The second host and port pair
 * checks that a port that is not a number leaves the stored values alone.
 */
package com.fenvotor.saltim.ui.activities

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R
import com.fenvotor.saltim.TestSaltIMApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import preferences.PreferenceService

/** Developer settings: opened from settings with the developer password; the remote log host and port are stored, a port only when it is a number. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class DeveloperSettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun fields(): List<EditText> {
        fun View.edits(): List<EditText> =
            if (this is EditText) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).edits() } } ?: emptyList()
        // Only the window of the latest dialog is searched.
        return ShadowDialog.getLatestDialog().window!!.decorView.edits()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the work posted by the positive button run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theDeveloperPasswordOpensTheScreenWhereTheRemoteLogHostIsSet() {
        // The flag is stored before SettingsActivity is built.
        PreferenceService(app).setBoolean("show_dev_settings", true)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.developer_settings).performClick()
        // single() requires the password dialog to hold exactly one text field.
        fields().single().setText("<DEV_SETTINGS_PASSWORD>")
        confirm()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(DeveloperSettingsActivity::class.java.name, next.component!!.className)
        // Robolectric does not launch started intents, so the recorded intent is used to build the
        // developer screen by hand.
        val screen = Robolectric.buildActivity(DeveloperSettingsActivity::class.java, next).setup().get()
        // Both rounds end with the same assertions. The first round stores logs.localhost and
        // 6515, and the second round, with an empty port, must leave them unchanged.
        for ((host, port) in listOf("logs.localhost" to "6515", "other.localhost" to "")) {
            screen.findViewById<View>(R.id.remote_logging_host_title).performClick()
            val (hostField, portField) = fields()
            hostField.setText(host)
            portField.setText(port)
            confirm()
            // The second, with its port left empty, is refused: the first host and port stay.
            assertEquals("logs.localhost", PreferenceService(app).getString("remote_log_host", null))
            // The port typed as the text "6515" is read back as the int 6515. The -1 default would
            // show up if no port had been stored.
            assertEquals(6515, PreferenceService(app).getInt("remote_log_port", -1))
        }
    }
}

/*
 * Walks the automatic-backup setup under Robolectric. A daily frequency is stored, the intro's
 * continue click yields a started-for-result intent, and that same intent builds the password
 * screen. A mismatched confirmation must store nothing and a matching one stores the password.
 * Returning the screen's result code must then finish the intro.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.audio2.SecurePrefsHolder
import com.cascade.secure.R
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

/** Backup setup: the intro tells automatic backups apart, then the backup password is entered twice and kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BackupIntroActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on every read, so each assertion sees what is kept at that moment; null means
     * nothing was stored.
     */
    private val storedPassword get() = SecurePrefsHolder.getPreferences(app).getString("backup_password", null)

    @Test
    fun automaticBackupsAskForAPasswordEnteredTwice() {
        // 86400 seconds is one day; commit() writes synchronously, so the value is in place before
        // the intro is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("automatic_backup_frequency_seconds", 86400).commit()
        val intro = Robolectric.buildActivity(BackupIntroActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.auto_backups_enabled), intro.findViewById<TextView>(R.id.title_text).text.toString())
        intro.findViewById<View>(R.id.continue_button).performClick()

        val request = shadowOf(intro).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(SetBackupPasswordActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<EditText>(R.id.password).setText("correct horse")
        // This is one letter off from the password, so the click below must keep nothing.
        screen.findViewById<EditText>(R.id.confirmation).setText("correct hose")
        screen.findViewById<View>(R.id.action_button).performClick()
        assertNull(storedPassword)
        screen.findViewById<EditText>(R.id.confirmation).setText("correct horse")
        screen.findViewById<View>(R.id.action_button).performClick()
        assertEquals("correct horse", storedPassword)

        // Feeds the password screen's own result code back to the intro, as if that screen had
        // returned.
        shadowOf(intro).receiveResult(request.intent, shadowOf(screen).resultCode, null)
        assertTrue(intro.isFinishing)
    }
}

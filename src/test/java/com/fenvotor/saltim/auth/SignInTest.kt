package com.fenvotor.saltim.auth

import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import preferences.PreferenceService

/**
 * Sign-in (issue 9): the launcher of a fresh install opens the sign-in screen; the domain and
 * invitation passcode are verified with the replacement portal, which hands out the account's
 * credentials, and its hello the account's settings (issue 13), which the app stores as its readers
 * read them; the launcher then opens the restore screen (the account has backups on). A wrong
 * passcode keeps the user on the sign-in screen with the portal's reason.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idleUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun signInScreen(): SaltAuthenticatorActivity {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broker_host", "localhost:8443").commit()
        Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SaltAuthenticatorActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(SaltAuthenticatorActivity::class.java, next).setup().get()
    }

    private fun submit(screen: SaltAuthenticatorActivity, domain: String, passcode: String) {
        screen.findViewById<EditText>(R.id.domain_input_edit_text).setText(domain)
        screen.findViewById<EditText>(R.id.passcode_input_edit_text).setText(passcode)
        screen.findViewById<Button>(R.id.login).performClick()
    }

    @Test
    fun signsInWithTheAccountsSettings() {
        val screen = signInScreen()
        submit(screen, "ACME", "111111")

        var next: Intent? = null
        assertTrue(idleUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null })
        assertEquals(LauncherActivity::class.java.name, next!!.component!!.className)
        val account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_id)).single()
        assertEquals("alice@localhost", account.name)
        assertEquals("alice-secret-1", AccountManager.get(app).getPassword(account))
        assertEquals("111111", AccountManager.get(app).getUserData(account, "key"))
        val prefs = PreferenceService(app)
        assertEquals("Acme Corp", prefs.getString("customer_display", null))
        assertTrue(prefs.isMPopEnabled && prefs.isIManageEnabled && SettingsStore.getBoolean("can_create_group_chats", false))
        assertEquals(30, prefs.getInt("message_drop_ttl", -1))
        assertEquals(0L, prefs.prefs.getLong("automatic_backup_frequency_seconds", -1L))

        Robolectric.buildActivity(LauncherActivity::class.java, next).setup()
        assertEquals(RestoreBackupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongPasscodeShowsThePortalsReason() {
        val screen = signInScreen()
        submit(screen, "ACME", "999999")

        assertTrue(idleUntil { ShadowToast.getLatestToast() != null })
        assertEquals("The passcode is not valid for this domain", ShadowToast.getTextOfLatestToast())
        assertNotNull(screen.findViewById<Button>(R.id.login).takeIf { it.isEnabled })
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_id)).size)
    }
}

package com.fenvotor.saltim.auth

import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.ui.activities.ForcedUpgradeActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import java.io.File
import org.json.JSONObject
import push.PushTokenSource
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import preferences.PreferenceService

/**
 * Sign-in: the launcher of a fresh install opens the sign-in screen; the domain and
 * invitation passcode are verified with the replacement portal, which hands out the account's
 * credentials, and its hello the account's settings, which the app stores as its readers
 * read them (backups turned on are introduced, once), and the push token goes to the portal; the
 * launcher then opens the restore screen (the account has backups on). A version the portal holds
 * too old is sent to the upgrade. A wrong passcode keeps the user on the sign-in screen with the
 * portal's reason.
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
        // The hello turned backups on: they are introduced, over the launcher's next screen.
        assertEquals(BackupIntroActivity::class.java.name, next!!.component!!.className)
        next = shadowOf(app).nextStartedActivity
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
        // The portal's entry of this device has its push token.
        val token = PushTokenSource.getToken().result
        val deviceId = SaltIMApplication.AppHelper.getDeviceId(app)
        PortalDevice.awaitOnMain { File("target/servers/portal-state.json").readText().let { JSONObject(it) }
            .getJSONObject("devices").getJSONObject(deviceId).optJSONObject("gcm_token")?.optString("token") == token }

        // Once: the next hello (as on coming to the foreground) does not introduce them again.
        HelloTask(null).execute().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        Robolectric.buildActivity(LauncherActivity::class.java, next).setup()
        assertEquals(RestoreBackupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aVersionBelowThePortalsMinimumGetsOnlyTheUpgrade() {
        submit(signInScreen(), "BETA", "555555") // erin: minimum version 12.0.0

        var next: Intent? = null
        assertTrue(idleUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null })
        assertEquals(ForcedUpgradeActivity::class.java.name, next!!.component!!.className)
        assertEquals("12.0.0", next!!.getStringExtra("EXTRA_LATEST_VERSION"))
        assertEquals("https://localhost:8443/download", next!!.getStringExtra("EXTRA_URL"))
    }

    @Test
    fun aVersionBelowTheLatestIsOfferedTheUpgrade() {
        submit(signInScreen(), "BETA", "666666") // frank: latest version 12.1.0

        var next: Intent? = null
        assertTrue(idleUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null })
        Robolectric.buildActivity(LauncherActivity::class.java, next).setup()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.upgrade_upgrade_now_option), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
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

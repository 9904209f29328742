package com.fenvotor.saltim

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.FileOutputStream
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/**
 * The program's start (README: the start command), run only when the system property "start" is
 * set. It does what Android does on a fresh install: with the servers running on this machine
 * (stubs/servers.sh) and the broker setting pointed at them, it creates SaltIMApplication and the
 * launcher activity from the manifest, then starts each activity the app asks for, and saves what
 * each screen shows as a PNG under target/start/. On the sign-in screen it types what a user would
 * (domain ACME, passcode 111111) and taps the button; the app then signs in against the servers and
 * opens the restore screen (ACME's accounts have backups on), where it skips, and the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class, sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartProgram {

    companion object {
        private val out = File(System.getProperty("start.out", "target/start"))

        @BeforeClass
        @JvmStatic
        fun startServers() {
            assumeTrue("the start runs only with -Dstart", System.getProperty("start") != null)
            val servers = ProcessBuilder("bash", "stubs/servers.sh", "start").inheritIO().start()
            check(servers.waitFor() == 0) { "stubs/servers.sh start failed" }
            out.mkdirs()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broker_host", "localhost:8443")
            // Remote logging, when turned on, goes to the collector of stubs/servers.sh.
            .putString("remote_log_host", "localhost").putInt("remote_log_port", 6514).commit()

        // What Android does before the application starts: the manifest's providers (androidx.startup: the process
        // lifecycle, which the app's foreground hooks hang on).
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The launcher icon: the launcher activity's MAIN intent.
        var screen: Activity = Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        var signedIn = false
        for (step in 1..6) {
            val next = waitForNextActivity(60_000) ?: break
            val name = next.component!!.shortClassName.substringAfterLast('.')
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().get()
            settle()
            save(screen, "$step-$name")
            println("[START] screen $step: $name")
            if (name == "SaltAuthenticatorActivity" && !signedIn) {
                signedIn = true
                signIn(screen)
            }
            if (name == "RestoreBackupActivity") skipRestore(screen)
            if (name == "MainActivity") {
                showTabs(screen, step)
                break
            }
        }
    }

    /** What the user does on the sign-in screen. */
    private fun signIn(screen: Activity) {
        screen.findViewById<EditText>(R.id.domain_input_edit_text).setText("ACME")
        screen.findViewById<EditText>(R.id.passcode_input_edit_text).setText("111111")
        screen.findViewById<Button>(R.id.login).performClick()
    }

    /** What a user without a backup does on the restore screen: skip, and confirm. */
    private fun skipRestore(screen: Activity) {
        screen.findViewById<View>(R.id.secondary_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** What the user does on the main screen: each tab of the bottom bar in turn. */
    private fun showTabs(screen: Activity, step: Int) {
        val bar = screen.findViewById<BottomNavigationView>(R.id.bottom_nav_bar)
        for (i in 0 until bar.menu.size()) {
            val item = bar.menu.getItem(i)
            bar.selectedItemId = item.itemId
            settle()
            save(screen, "$step-MainActivity-${item.title}")
            println("[START] main screen tab: ${item.title}")
        }
    }

    /** Runs the main looper (the app's tasks post back to it) until the app starts an activity. */
    private fun waitForNextActivity(timeoutMillis: Long): Intent? {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            shadowApp.nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** Lets the screen's own loading finish (a bounded number of looper turns). */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(25)
        }
    }

    private fun save(activity: Activity, name: String) {
        val view: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(File(out, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

package com.fenvotor.saltim.ui.activities

import android.content.Intent
import androidx.startup.InitializationProvider
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.main.MainActivity
import config.PortalConfig
import config.RuntimeConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * A client the portal has suspended (its answer to the hello of the app coming to the foreground)
 * leaves the screen it is on for the suspension screen, which mails support.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ClientSuspendedActivityTest {

    @Test
    fun suspensionShowsTheSuspendedScreenWhichMailsSupport() {
        val app = RuntimeEnvironment.getApplication()
        PortalDevice.startServers()
        PortalDevice.signIn("444444", "BETA") // dave, suspended
        PortalConfig.init(RuntimeConfig("BETA", "localhost:8443", "localhost", "localhost", null, null, "localhost",
            null, "support@acme.example", null, null), app)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Android starts and resumes the screen in one go; Robolectric runs the main looper in between, so the
        // foreground's hello (an AsyncTask) is held until the screen is resumed.
        val held = ArrayList<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        held.forEach { Thread(it).start() }

        PortalDevice.awaitOnMain { main.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ClientSuspendedActivity::class.java.name, next.component!!.className)
        val suspended = Robolectric.buildActivity(ClientSuspendedActivity::class.java, next).setup().get()
        suspended.findViewById<android.view.View>(R.id.contact_support_button).performClick()
        val mail = shadowOf(suspended).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@acme.example", mail.dataString)
    }
}

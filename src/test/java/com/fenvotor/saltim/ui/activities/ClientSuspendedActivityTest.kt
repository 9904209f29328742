package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Looper
import calls.events.actions.ResetRequest
import com.cascade.secure.R
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.main.MainActivity
import config.PortalConfig
import config.RuntimeConfig
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J45: a suspended client leaves the screen it is on for the suspension screen, which mails support. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ClientSuspendedActivityTest {

    @Test
    fun suspensionShowsTheSuspendedScreenWhichMailsSupport() {
        val app = RuntimeEnvironment.getApplication()
        PortalConfig.init(RuntimeConfig("ACME", "localhost:8443", "localhost", "localhost", null, null, "localhost",
            null, "support@acme.example", null, null), app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        EventBus.getDefault().post(ResetRequest())

        assertTrue(main.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ClientSuspendedActivity::class.java.name, next.component!!.className)
        val suspended = Robolectric.buildActivity(ClientSuspendedActivity::class.java, next).setup().get()
        suspended.findViewById<android.view.View>(R.id.contact_support_button).performClick()
        val mail = shadowOf(suspended).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@acme.example", mail.dataString)
    }
}

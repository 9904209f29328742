package app.misc

import android.os.Looper
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Invite
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.UUID

/** A guest invite (J42) is sent to the portal and kept among the pending sent invites. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SendInviteTaskTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private var result: InviteSuccessEvent? = null

    @Subscribe
    fun on(event: InviteSuccessEvent) {
        result = event
    }

    @Before
    fun signIn() {
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        PortalDevice.signIn("111111")
    }

    @Test
    fun guestInviteReachesThePortalAndIsKeptAsPending() {
        val email = "guest-${UUID.randomUUID()}@example.com"
        val invite = Invite().apply {
            contact_point = email; original_contact_point = email; alias = "Guest"; verified = false; invite_type = 0; incoming = false
        }
        EventBus.getDefault().register(this)
        try {
            SendInviteTask(invite, false).execute()
            val end = System.currentTimeMillis() + 20_000
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
        } finally {
            EventBus.getDefault().unregister(this)
        }

        assertEquals(true, result!!.success)
        assertTrue(SendInviteTask.isAlreadyInvited(email))
        val sent = JSONObject(File("target/servers/portal-state.json").readText()).getJSONArray("invites")
        val last = sent.getJSONObject(sent.length() - 1)
        assertEquals(listOf(email, "email", "alice"), listOf(last.getString("contact_point"), last.getString("type"), last.getString("from")))
    }
}

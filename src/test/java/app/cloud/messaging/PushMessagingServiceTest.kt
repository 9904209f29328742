package app.cloud.messaging

import android.os.Looper
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import preferences.PreferenceService
import push.PushTokenSource
import java.io.File
import java.time.Duration

/** A new push token handed to the app's messaging service reaches the portal in a hello. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class PushMessagingServiceTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private fun portalToken(deviceId: String): String? =
        JSONObject(File("target/servers/portal-state.json").readText()).getJSONObject("devices")
            .optJSONObject(deviceId)?.optJSONObject("gcm_token")?.optString("token")

    @Test
    fun aNewTokenIsSentToThePortal() {
        PortalDevice.signIn("111111")
        val deviceId = PreferenceService(RuntimeEnvironment.getApplication()).getString("deviceId", null)!!
        // The token fetched at the app's start goes out once the main thread takes the answer (if it did not
        // before the account existed): let that hello land first.
        val end = System.currentTimeMillis() + 3_000
        while (portalToken(deviceId) != PushTokenSource.getToken().result && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }

        Robolectric.buildService(PushMessagingService::class.java).create().get().onNewToken("token-j73")

        PortalDevice.awaitOnMain { portalToken(deviceId) == "token-j73" }
    }
}

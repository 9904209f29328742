package mpop

import android.accounts.Account
import android.accounts.AccountManager
import app.dimens.AppComponent
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import config.PortalConfig
import config.RuntimeConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import preferences.PreferenceService
import java.util.UUID

/**
 * The devices of one person through the replacement portal: a passcode from this device
 * signs a second device in to the same account, the device list shows both, and removing the
 * second signs it out of the list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class DeviceRepositoryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var thisDevice: String

    @Before
    fun signIn() {
        val meta = JSONObject(OkHttpClient().newCall(Request.Builder().url("https://localhost:8443/ACME/meta.json").build())
            .execute().body!!.string())
        PortalConfig.init(RuntimeConfig("ACME", meta.getString("PORTAL_HOST"), meta.getString("XMPP_HOST"),
            meta.getString("XMPP_DOMAIN"), null, null, meta.getString("XMPP_HOST"), null, null, null,
            listOf(meta.getJSONArray("SPKI_FINGERPRINTS").getString(0))), context)
        AppDatabase.setupDb(context, "alice")
        // Signing in completes the setup (SaltAuthenticatorActivity); the app keeps its account only then.
        PreferenceService(context).setBoolean("setup_complete", true)
        AccountManager.get(context).addAccountExplicitly(Account("carol@localhost", context.getString(R.string.account_id)), "", null)
        thisDevice = signInDevice("333333")
    }

    /** Signs a new device in with [passcode]; it becomes the device the app speaks for. */
    private fun signInDevice(passcode: String): String {
        val deviceId = "device-" + UUID.randomUUID()
        PreferenceService(context).prefs.edit().putString("deviceId", deviceId).commit()
        val reply = JSONObject(ApiUtils.apiVerify("""{"domain":"ACME","passcode":"$passcode"}""", passcode).body!!.string())
        check(reply.getString("status") == "ok") { reply.toString() }
        val manager = AccountManager.get(context)
        manager.accounts.firstOrNull()?.let { manager.setPassword(it, reply.getString("pass")) }
        return deviceId
    }

    private fun useDevice(deviceId: String) =
        PreferenceService(context).prefs.edit().putString("deviceId", deviceId).commit()

    @Test
    fun aDeviceAddedWithAPasscodeIsListedAndCanBeRemoved() = runBlocking {
        val repository = ((context as SaltIMApplication).generatedComponent() as AppComponent).deviceRepository
        val before = repository.getDevices().map { it.id }

        val passcode = repository.dataSource.createPasscode()!!
        val newDevice = signInDevice(passcode)
        useDevice(thisDevice)

        assertEquals(before + newDevice, repository.getDevices().map { it.id })
        // The passcode signed one device in; it is spent.
        assertEquals("error", JSONObject(ApiUtils.apiVerify("""{"domain":"ACME","passcode":"$passcode"}""", passcode).body!!.string()).getString("status"))
        useDevice(thisDevice)

        assertEquals(true, repository.dataSource.removeDevice(newDevice))
        assertEquals(before, repository.getDevices().map { it.id })
        assertFalse(repository.dataSource.removeDevice(newDevice))
    }
}

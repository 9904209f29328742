package lc

import android.accounts.Account
import android.accounts.AccountManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import config.PortalConfig
import config.RuntimeConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.RosterCircleRepository
import roster.Roster
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import android.os.Looper

/** Roster sync (J71) against the portal of stubs/servers.sh, as the signed-in device alice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class RosterRequesterTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() {
            check(ProcessBuilder("bash", "stubs/servers.sh", "start").inheritIO().start().waitFor() == 0)
        }
    }

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        val meta = JSONObject(OkHttpClient().newCall(Request.Builder().url("https://localhost:8443/ACME/meta.json").build())
            .execute().body!!.string())
        PortalConfig.init(RuntimeConfig("ACME", meta.getString("PORTAL_HOST"), meta.getString("XMPP_HOST"),
            meta.getString("XMPP_DOMAIN"), null, null, meta.getString("XMPP_HOST"), null, null, null,
            listOf(meta.getJSONArray("SPKI_FINGERPRINTS").getString(0))), context)
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        val app = SaltIMApplication.instance
        app.contactRepository = ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao())
        app.rosterCircleRepository = RosterCircleRepository(AppDatabase.getRosterCircleDao())
        val preferences = PreferenceService(context)
        preferences.setString("deviceId", "alice-" + UUID.randomUUID())
        val reply = JSONObject(ApiUtils.apiVerify("""{"domain":"ACME","passcode":"111111"}""", "111111").body!!.string())
        preferences.setBoolean("setup_complete", true)
        val manager = AccountManager.get(context)
        manager.addAccountExplicitly(Account(reply.getString("user"), context.getString(R.string.account_id)), reply.getString("pass"), null)
    }

    private fun request(): Roster? {
        val results = ArrayBlockingQueue<Any>(1)
        RosterRequester.requestRoster(context, object : ApiAsyncTaskListener {
            override fun onComplete(result: Any?) {
                results.put(result ?: "unchanged")
            }
        })
        val end = System.currentTimeMillis() + 20_000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        return results.poll() as? Roster
    }

    @Test
    fun rosterReplacesTheContactsAndIsNotFetchedAgainUnchanged() {
        val repository = SaltIMApplication.instance.contactRepository
        repository.dao.insert(com.fenvotor.saltim.db.Contact().apply { jid = "gone@localhost"; name = "Gone"; jids = emptyList() })

        val roster = request()

        assertEquals(listOf("bob@localhost", "carol@localhost"), roster!!.contacts!!.map { it.jid })
        assertEquals(listOf("Bob Brown", "Carol Clark"), repository.getContacts().map { it.name })
        val eTag = SettingsStore.getString("roster_etag", "")
        assertEquals(true, eTag.isNotEmpty())

        // The stored ETag makes the portal answer 304: nothing is replaced.
        assertNull(request())
        assertEquals(2, repository.getContacts().size)
    }
}

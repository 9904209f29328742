package com.fenvotor.saltim

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import app.xmpp.support.LocalUserIdentity
import com.cascade.secure.R
import androidx.startup.InitializationProvider
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.ui.main.MainActivity
import hawk.HawkAlgorithm
import hawk.HawkRequest
import config.PortalConfig
import config.RuntimeConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceService
import java.net.URL
import java.time.Duration
import java.util.UUID

/** This device signed in to the replacement portal (stubs/servers.sh) as a seed user, as sign-in leaves it. */
object PortalDevice {

    fun startServers() = check(ProcessBuilder("bash", "stubs/servers.sh", "start").inheritIO().start().waitFor() == 0)

    /** Signs a new device in with the invitation [passcode] (111111 alice, 222222 bob, 333333 carol) of [domain]. */
    fun signIn(passcode: String, domain: String = "ACME") {
        val context = RuntimeEnvironment.getApplication()
        val meta = JSONObject(OkHttpClient().newCall(Request.Builder().url("https://localhost:8443/$domain/meta.json").build())
            .execute().body!!.string())
        PortalConfig.init(RuntimeConfig(domain, meta.getString("PORTAL_HOST"), meta.getString("XMPP_HOST"),
            meta.getString("XMPP_DOMAIN"), null, null, meta.getString("XMPP_HOST"), null, null, null,
            listOf(meta.getJSONArray("SPKI_FINGERPRINTS").getString(0))), context)
        PreferenceService(context).setBoolean("setup_complete", true)
        PreferenceService(context).setString("deviceId", "device-" + UUID.randomUUID())
        val reply = JSONObject(ApiUtils.apiVerify("""{"domain":"$domain","passcode":"$passcode"}""", passcode).body!!.string())
        val manager = AccountManager.get(context)
        manager.accounts.forEach { manager.removeAccountExplicitly(it) }
        manager.addAccountExplicitly(Account(reply.getString("user"), context.getString(R.string.account_id)), reply.getString("pass"), null)
        LocalUserIdentity.jid = null // the account's, not one an earlier sign-in left
    }

    /** The app in the foreground (the main screen), its XMPP connection logged in. */
    fun openConnected(): MainActivity {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitOnMain { SaltIMApplication.instance.xmppConnectionService.isConnected }
        return main
    }

    /** Closes the app's connection and ends its manager (after [openConnected]), so that it receives no more. */
    fun closeConnection() {
        SaltIMApplication.instance.stanzaSender?.run { disconnect(false, false); release() }
        SaltIMApplication.instance.stanzaSender = null
    }

    /** Another user's device on the portal, signing its own requests, apart from this app's account. */
    class Peer(passcode: String) {
        private val deviceId = "peer-" + UUID.randomUUID()
        val password: String = JSONObject(call("POST", "verify", """{"domain":"ACME","passcode":"$passcode"}""", passcode)).getString("pass")

        /** The body of the portal's answer to [method] /api3/im/<device>/[endpoint] with [body]. */
        fun call(method: String, endpoint: String, body: String?, key: String = password): String {
            val url = "https://localhost:8443/api3/im/$deviceId/$endpoint"
            val hawk = HawkRequest.create(method, URL(url).path, "localhost").credentials(deviceId, key, HawkAlgorithm.SHA_256)
                .timestamp(System.currentTimeMillis() / 1000, UUID.randomUUID().toString().take(6)).build().header().toString()
            val request = Request.Builder().url(url).header("Authorization", hawk)
                .method(method, body?.toRequestBody("application/json".toMediaType())).build()
            return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        }
    }

    /** Runs the main looper until [done] holds (the app's work runs on its own threads), for at most 20 s. */
    fun awaitOnMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        check(done()) { "timed out" }
    }
}

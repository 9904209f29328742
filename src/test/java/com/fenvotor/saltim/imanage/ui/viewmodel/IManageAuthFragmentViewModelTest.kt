/*
 * Tests of IManageAuthFragmentViewModel against the local servers that PortalDevice.startServers
 * brings up on localhost:8443. signInPage requests the authorization URL without following
 * redirects and turns the Location header into an AuthorizationResponse. handleAuthResponse
 * receives that response with two callbacks that record "linked" or "failed", and idleUntil pumps
 * the main looper until one of them fires. The first test then checks the stored customer
 * preferences, uploads a file through documentUploader, and reads back the server's state file.
 * The other tests reuse a spent response or send the API calls to a path that does not exist.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import android.net.Uri
import android.os.Looper
import app.dimens.AppComponent
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.model.ApiResult
import imanage.IManageService
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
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

/**
 * Linking iManage and exporting into it against the iManage stand-in of the replacement
 * server: the sign-in result is exchanged for tokens, the user's details are stored, and a
 * document uploads into a folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class IManageAuthFragmentViewModelTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var app: AppComponent

    @Before
    fun pointAtTheServer() {
        // The view model in each test is built from this component's preference service, iManage
        // service and uploader, so the test and the view model share those instances.
        app = (context as SaltIMApplication).generatedComponent() as AppComponent
        // imanage_host is the base for the API calls. The last test overrides it with a path that
        // does not exist.
        app.preferenceService.setString("imanage_host", "https://localhost:8443")
    }

    /** What the browser would bring back from iManage's sign-in page: the authorization response. */
    private fun signInPage(): AuthorizationResponse {
        val configuration = AuthorizationServiceConfiguration(
            Uri.parse("https://localhost:8443/auth/oauth2/authorize"), Uri.parse("https://localhost:8443/auth/oauth2/token"))
        val request = AuthorizationRequest.Builder(configuration, IManageService.CLIENT_ID, ResponseTypeValues.CODE,
            Uri.parse(IManageService.REDIRECT_URI)).build()
        // Redirects are not followed, so the Location header of the reply, which targets the
        // redirect URI, still holds the authorization code. AuthorizationResponse.Builder parses
        // it against the request.
        val reply = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(request.toUri().toString()).build()).execute()
        return AuthorizationResponse.Builder(request).fromUri(Uri.parse(reply.header("Location"))).build()
    }

    /**
     * Polls for up to 20 000 ms. Each round advances the main looper by 50 ms, running the tasks
     * that are due, then sleeps 50 ms so work on other threads can progress. On timeout it returns
     * quietly and the assertions fail.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun linkedAccountStoresTheUserAndUploadsADocument() {
        val viewModel = IManageAuthFragmentViewModel(app.preferenceService, app.iManageService, app.documentUploader)
        var outcome: String? = null

        viewModel.handleAuthResponse(signInPage(), { outcome = "linked" }, { outcome = "failed" })
        idleUntil { outcome != null }

        assertEquals("linked", outcome)
        // Customer id 1, and the email and name that the server returns, are expected under the
        // imanage_customer keys. The defaults -1 and null make a missing value fail.
        assertEquals(listOf(1, "user@acme.example", "Acme User"), listOf(
            app.preferenceService.getInt("imanage_customer", -1),
            app.preferenceService.getString("imanage_customer_email", null),
            app.preferenceService.getString("imanage_customer_name", null)))

        // "Minutes of the meeting" has 22 characters, giving the 22 bytes asserted as the stored
        // size.
        val file = File(context.cacheDir, "minutes.txt").apply { writeText("Minutes of the meeting") }
        // runBlocking waits for the upload to finish. 1 is the customer id stored by the link, and
        // ACTIVE!102 is the folder it should land in.
        val result = runBlocking { app.documentUploader.upload(1, "ACTIVE!102", Uri.fromFile(file), "minutes.txt", file.length()) }

        assertEquals(ApiResult.Status.SUCCESS, result.status)
        // Reads the server's state file. The document just uploaded is the last entry in its
        // imanage documents array.
        val documents = JSONObject(File("target/servers/portal-state.json").readText()).getJSONObject("imanage").getJSONArray("documents")
        val stored = documents.getJSONObject(documents.length() - 1)
        // minutes.txt is expected back as name minutes, extension txt, with the requested folder
        // and the 22-byte size.
        assertEquals(listOf("minutes", "txt", "ACTIVE!102", 22), listOf(stored.getString("name"), stored.getString("extension"), stored.getString("folder"), stored.getInt("size")))
    }

    @Test
    fun aSpentSignInIsRefused() {
        val viewModel = IManageAuthFragmentViewModel(app.preferenceService, app.iManageService, app.documentUploader)
        // One response is used for both calls. The first exchange links, and the second, whose
        // code has already been spent, must report failure.
        val response = signInPage()
        var first: String? = null
        viewModel.handleAuthResponse(response, { first = "linked" }, { first = "failed" })
        idleUntil { first != null }
        var second: String? = null

        viewModel.handleAuthResponse(response, { second = "linked" }, { second = "failed" })
        idleUntil { second != null }

        assertEquals(listOf("linked", "failed"), listOf(first, second))
    }

    @Test
    fun aFailedUserInfoRequestAfterTheTokensFailsTheLink() {
        // The tokens come from the sign-in page's server; the API calls go where imanage_host points.
        app.preferenceService.setString("imanage_host", "https://localhost:8443/no-such-api/")
        val viewModel = IManageAuthFragmentViewModel(app.preferenceService, app.iManageService, app.documentUploader)
        var outcome: String? = null

        viewModel.handleAuthResponse(signInPage(), { outcome = "linked" }, { outcome = "failed" })
        idleUntil { outcome != null }

        // The tokens are obtained, but the user-info request goes to the missing path, so the link
        // as a whole reports failure.
        assertEquals("failed", outcome)
    }
}

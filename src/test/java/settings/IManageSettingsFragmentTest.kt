/*
 * Checks linking an iManage account from the settings screen. A browser activity is registered so
 * the sign-in can start, and the iManage host is pointed at the local test server. The settings
 * section is opened, and Link Account is clicked. The test then plays the browser's part: it reads
 * the authorization request from the started intent, calls its URI without following redirects,
 * and builds the response from the redirect's Location. It hands that response back as the
 * activity result and waits for the button to read Unlink Account with the customer name shown.
 */
package settings

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.dimens.AppComponent
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.activities.SettingsActivity
import imanage.IManageService
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Linking iManage from the settings screen: its sign-in page's answer links the account, which then shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class IManageSettingsFragmentTest {

    /**
     * The servers are started once for the class; the iManage host set in the test points at them.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /** The device's browser, which the sign-in page opens in (Robolectric's device has none). */
    private fun installBrowser() {
        // The shadow package manager lets the test register a package that the Robolectric device
        // lacks.
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Package and application info carry the same package name, and one signature is set, so
        // the package is complete for lookups that read them.
        packages.installPackage(PackageInfo().apply {
            packageName = browser.packageName
            applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
            signatures = arrayOf(Signature("00"))
        })
        // Adding the activity before its intent filter is needed, since the filter is attached to
        // that activity.
        packages.addActivityIfNotPresent(browser)
        // The filter matches ACTION_VIEW with CATEGORY_BROWSABLE for http and https, the kind of
        // intent used to open a web page.
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
        })
    }

    @Test
    fun signingInLinksTheAccount() {
        installBrowser()
        // The Hilt-generated component supplies the same PreferenceService instance the app uses.
        val app = (RuntimeEnvironment.getApplication() as SaltIMApplication).generatedComponent() as AppComponent
        // Set before the settings activity is built, so the iManage section reads this host.
        app.preferenceService.setString("imanage_host", "https://localhost:8443")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.imanage_settings).performClick()
        // The link button only exists once the iManage section has loaded, so the test waits for
        // it on the main thread.
        PortalDevice.awaitOnMain { settings.findViewById<View>(R.id.link_button) != null }
        val link = settings.findViewById<TextView>(R.id.link_button)
        assertEquals("Link Account", link.text.toString())

        link.performClick()
        // The sign-in was started for a result, so its intent is taken from the started-for-result
        // record.
        val signIn = shadowOf(settings).nextStartedActivityForResult.intent
        // The browser: iManage's sign-in page answers the app's request with a code.
        val request = AuthorizationRequest.jsonDeserialize(signIn.getStringExtra("authRequest")!!)
        // Redirects are not followed, so the sign-in page's redirect keeps its Location header,
        // which carries the code.
        val reply = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(request.toUri().toString()).build()).execute()
        // The response is built from the original request and the redirect URI, so it carries the
        // same state as the request.
        val answer = AuthorizationResponse.Builder(request).fromUri(Uri.parse(reply.header("Location"))).build()
        // Delivering RESULT_OK with the response intent completes the sign-in as if the browser
        // had returned.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, answer.toIntent())
        // Linking finishes asynchronously; the button switches to Unlink Account once the account
        // is linked.
        PortalDevice.awaitOnMain { link.text.toString() == "Unlink Account" }

        assertEquals("Acme User", settings.findViewById<TextView>(R.id.customer_name).text.toString())
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.connect_account_layout).visibility)
    }
}

/*
 * Runs the sign-in screen: the user enters a domain and a passcode, a broker lookup turns the
 * domain into server settings, and verification then creates or updates the device account. A tap
 * on the verify button checks the network, disables the inputs and starts BrokerTask. BrokerTask
 * fetches the domain's meta.json on a worker thread, then on the main thread installs the
 * resulting RuntimeConfig and asks the view model to verify the passcode. onVerifyComplete handles
 * the verification result: it stores credentials, marks setup complete and starts the connection.
 * Every failure path calls resetInputs to undo the disabling done before the request.
 */
package com.fenvotor.saltim.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelLazy

import com.cascade.secure.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.api.VerifiedMessage
import com.fenvotor.saltim.receivers.ConnectionReceiver

import authflow.AuthBaseActivity
import authflow.HelloSuccessListener

import calls.events.actions.AvatarUpdatedEvent

import config.PortalConfig
import config.RuntimeConfig

import org.greenrobot.eventbus.EventBus as EventHub

import okhttp3.OkHttpClient as HttpClient
import okhttp3.Request as HttpRequest

import app.xmpp.support.ConnectionManager
import app.xmpp.support.LocalUserIdentity

import keyboard.KeyboardUtils

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Any edit in either input field re-enables the verify button through the TextWatcher callbacks,
 * and the same listener handles clicks on the verify and dialog buttons.
 */
class SaltAuthenticatorActivity : AuthBaseActivity(), View.OnClickListener, TextWatcher {

    /**
     * FLAG_NONE is the value the logo tap writes to the auth_flags setting.
     */
    companion object {
        const val FLAG_NONE = 0
        /**
         * Handles one of three outcomes. A null message is reported as no server connection. A
         * status of "error" shows the server's reason. Any other status is treated as success. In
         * the first two cases the inputs are re-enabled so the user can retry. On success, key
         * must be non-null, because both branches that store the password dereference it with !!.
         */
        fun onVerifyComplete(activity: SaltAuthenticatorActivity, vm: VerifiedMessage?, key: String?, domain: String) {
            if(vm == null) {
                Timber.d("Something went wrong with verification")
                Toast.makeText(activity, R.string.no_server_connection, Toast.LENGTH_LONG).show()
                activity.resetInputs()
            } else if (vm.status == "error") {
                Timber.d("Error while verifying")
                Toast.makeText(activity, vm.reason, Toast.LENGTH_SHORT).show()
                activity.resetInputs()
            } else {
                // A null account means none was found in onCreate, so one is created from the
                // returned user and a ConnectionManager is installed as the stanza sender;
                // otherwise only the existing account's password is replaced.
                if(activity.account == null) {
                    activity.account = Account(vm.user, activity.viewModel.resources.getString(R.string.account_id))
                    activity.viewModel.addAccount(activity.account!!, vm.pass, key!!, domain)
                    SaltIMApplication.AppHelper.getInstance().stanzaSender = ConnectionManager(activity.applicationContext)
                }
                else
                    activity.viewModel.setAccountPassword(activity.account!!, vm.pass, key!!)
                activity.viewModel.setBrandedCustomerName(vm.customer)
                // The account name returned in the result intent is the verified user, not what
                // was typed.
                val result = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, vm.user)
                activity.setResult(Activity.RESULT_OK, result)
                Timber.v("REPORT-INFO: received credentials user: " + vm.user)
                Timber.d("Starting service as we have successfully authenticated")
                Timber.w("XMPPService onVerifyComplete")
                // This flag is set before tryServiceStart, which the following comment relies on
                // to keep the account.
                activity.viewModel.settings.setBoolean("setup_complete", true)
                LocalUserIdentity.jid = vm.user
                // The verified account connects (the setup is complete now, so the account is kept).
                ConnectionManager.tryServiceStart()
                EventHub.getDefault().post(AvatarUpdatedEvent())
                Timber.v("RDI: ReportDeviceInfo as we have successfully authenticated")
                // The push token goes to the portal now that the device has an account to sign it with.
                activity.viewModel.syncMessagingToken()
                // A HelloTask runs last, after the identity, service start and token sync are in
                // place, and its success is handled by HelloSuccessListener bound to this
                // activity.
                val task = HelloTask(null, false)
                task.addOnCompleteSuccessListener(HelloSuccessListener(activity))
                task.execute()
            }
        }
    }

    // ===========================================================
    // Fields
    // ===========================================================
    private var account: Account? = null
    private lateinit var domainInputLayout: TextInputLayout
    private lateinit var verificationCodeInputLayout: TextInputLayout
    /**
     * Not private, so other classes of the auth flow can reach these views; they are only valid
     * after onCreate has run.
     */
    lateinit var domainInputEditText: TextInputEditText
    lateinit var verificationInputEditText: TextInputEditText
    lateinit var verifyButton: Button
    private lateinit var dialogButton: Button
    private lateinit var logo: ImageView
    private lateinit var versionDisplay: TextView
    private lateinit var buildDisplay: TextView
    private lateinit var noVerificationEmail: TextView
    private lateinit var dialogDescription: TextView
    private lateinit var dialog: CardView
    private lateinit var progressBar: ProgressBar
    /**
     * The view model is created on first read of viewModel and is scoped to this activity's
     * ViewModelStore, so it outlives configuration changes such as rotation.
     */
    private val viewModelLazy = ViewModelLazy(SaltAuthenticatorActivityViewModel::class, {this.viewModelStore}, {this.defaultViewModelProviderFactory}, { this.defaultViewModelCreationExtras })
    val viewModel: SaltAuthenticatorActivityViewModel
        get() = viewModelLazy.value

    // ===========================================================
    // Interface (TextWatcher)
    // ===========================================================
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Fires for both input fields, so typing after a failed attempt makes the button usable again.
     */
    override fun afterTextChanged(s: Editable) {
        verifyButton.isEnabled = true
    }

    /**
     * Instead of finishing the activity, back sends the user to the home screen, so the sign-in
     * screen cannot be dismissed into the app behind it.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    // ===========================================================
    // Interface (OnClickListener)
    // ===========================================================
    override fun onClick(v: View) {
        // The network check comes first for every clicked view, so while offline even the dialog
        // buttons only show the offline toast.
        if (!ConnectionReceiver.NetworkChecker.isConnected(applicationContext)) {
            Timber.i("[PRE-VERIFICATION] Cancelling verify as no network connection available")
            Toast.makeText(applicationContext, applicationContext.getString(R.string.offline_operation_unavailable), Toast.LENGTH_SHORT).show()
        } else if (v.id == R.id.login && verifyButton.isEnabled) {
            Timber.i("[PRE-VERIFICATION] Verify tapped")
            var passcode: String? = verificationInputEditText.text.toString()
            // Trimming drops every character up to and including the space, so a passcode typed as
            // "  1234 " is sent as "1234".
            passcode = passcode!!.trim { it <= ' ' }
            val username = domainInputEditText.text.toString().trim { it <= ' ' }

            KeyboardUtils.hide(applicationContext, v)
            Timber.i("[PRE-VERIFICATION] REQUEST_DOMAIN Enabled")

            // This tests the untrimmed passcode text, so a passcode made only of spaces passes
            // here and is caught in onPostExecute after the broker call.
            if (username.isNotEmpty() && verificationInputEditText.text.toString().isNotEmpty()) {
                // These steps are the exact inverse of resetInputs; keep the two lists in step.
                verifyButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                verifyButton.isEnabled = false
                verifyButton.alpha = 0.5f
                verificationInputEditText.isEnabled = false
                domainInputLayout.isEnabled = false
                verificationCodeInputLayout.isEnabled = false
                domainInputEditText.isEnabled = false
                val brokerTask = BrokerTask(username, passcode)
                brokerTask.execute()
            } else {
                if (username.isEmpty()) {
                    Timber.i("Invalid domain name: " + domainInputEditText.text)
                    domainInputEditText.error = buildErrorText(getString(R.string.login_invalid_domain))
                }

                if (verificationInputEditText.text.toString().isEmpty()) {
                    Timber.i("Invalid passcode entered: " + verificationInputEditText.text)
                    verificationInputEditText.error = buildErrorText(getString(R.string.login_empty_passcode))
                }
            }
        } else if (v.id == R.id.noVerificationEmail) {
            // Toggles the help card; INVISIBLE counts as shown here, so it becomes GONE.
            dialog.visibility = if (dialog.visibility != View.GONE) View.GONE else View.VISIBLE
            // The re-layout is posted 100 ms later so the visibility change has been applied
            // before the card is measured again.
            dialog.postDelayed(Runnable { dialog.requestLayout() }, 100)

        } else if (v.id == androidx.core.R.id.dialog_button) {
            dialog.visibility = View.GONE
        }
    }

    // ===========================================================
    // Interface (Override AuthBaseActivity)
    // ===========================================================
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticator)
        // Enabling CHANGING lets the root animate size changes of its children, such as the help
        // card appearing or the button giving way to the progress bar.
        findViewById<ViewGroup>(R.id.root).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        Timber.i("Opening auth screen")

        verificationInputEditText = findViewById(R.id.passcode_input_edit_text)
        domainInputLayout = findViewById(R.id.domain_input_layout)
        domainInputEditText = findViewById(R.id.domain_input_edit_text)

        verificationCodeInputLayout = findViewById(R.id.verification_code_input_layout)
        verifyButton = findViewById(R.id.login)
        logo = findViewById(R.id.logo)
        versionDisplay = findViewById(R.id.textVersion)
        buildDisplay = findViewById(R.id.textBuild)
        dialog = findViewById(R.id.dialog)
        noVerificationEmail = findViewById(R.id.noVerificationEmail)
        dialogButton = findViewById(androidx.core.R.id.dialog_button)
        dialogDescription = findViewById(R.id.dialog_description)
        progressBar = findViewById(R.id.progress)
        findViewById<TextView>(R.id.titleMessage)

        // A logo tap writes FLAG_NONE (0) to the auth_flags setting.
        logo.setOnClickListener {
            SettingsStore.setInt(FLAG_NONE, "auth_flags")
        }
        // The account read here decides in onVerifyComplete whether a new account is added or the
        // existing one's password is updated.
        account = viewModel.accountService.getAccount()

        verifyButton.setOnClickListener(this)
        verificationInputEditText.addTextChangedListener(this)
        // AllCaps upper-cases the domain as it is typed, so "acme" is used as "ACME" in the broker
        // URL.
        domainInputEditText.filters = arrayOf(InputFilter.AllCaps())
        domainInputEditText.addTextChangedListener(this)
        versionDisplay.text = "Version: 11.32.0"
        buildDisplay.text = "Build: 113200/9a1469e85 release\nFri Aug 16 15:24:26 2024 +0100"

        // The link that opens the help card starts hidden but keeps its space in the layout.
        noVerificationEmail.visibility = View.INVISIBLE

        dialogButton.setOnClickListener(this)

        // Build-flavour check: only one flavour shows the sign-up hint
        val text = if ("partner" == "exampleIM")
            "If you have not received an invitation in your registered email inbox, " +
                    "please contact your administrator to request a new invitation.\n\nNew to Example Messenger? " +
                    "Avail of a free trial by visiting www.messenger.example or by contacting sales@messenger.example"
        else
            "If you have not received an invitation in your registered email inbox, " +
                    "please contact your administrator to request a new invitation."
        // The help card always gets one of the two texts above.
        dialogDescription.text = text
    }

    /**
     * Called on every failed path, from both onVerifyComplete and BrokerTask, to undo the
     * disabling done in onClick before a request.
     */
    fun resetInputs() {
        verifyButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        verifyButton.isEnabled = true
        verifyButton.alpha = 1f
        verificationInputEditText.isEnabled = true
        domainInputLayout.isEnabled = true
        verificationCodeInputLayout.isEnabled = true
        domainInputEditText.isEnabled = true
    }

    // ===========================================================
    // Utility Methods
    // ===========================================================
    fun buildErrorText(text: String): SpannableStringBuilder {
        val ssb = SpannableStringBuilder(text)
        ssb.setSpan(ForegroundColorSpan(resources.getColor(android.R.color.black)), 0, text.length, 0)
        return ssb
    }

    // ===========================================================
    // Broker task.
    // ===========================================================

    inner class BrokerTask(val userDomain: String, val passcode: String?) : AsyncTask<Void, Void, Void>() {
        val activity: SaltAuthenticatorActivity get() = this@SaltAuthenticatorActivity

        private var portalHost: String? = null
        private var xmppHost: String? = null
        private var xmppDomain: String? = null
        private var conferenceHost: String? = null
        private var conferenceDomain: String? = null
        private var xmppHostAlias: String? = null
        private var xmppHostName: String? = null
        private var bugReportUrl: String? = null
        private var reportHost: String? = null
        private var spkiFingerprints: ArrayList<String>? = null
        /**
         * Each failing step overwrites this, so only the last message is kept, but any one of them
         * is enough to abort.
         */
        private var errorString = ""

        init {
            Timber.i("[PRE-VERIFICATION] New BrokerTask")
        }

        override fun doInBackground(vararg params: Void): Void? {
            Thread.currentThread().name = "Example-AT-BrokerTask"

            // URL
            val metaUrl = "https://${SettingsStore.getString("broker_host", "client-broker.example")}/$userDomain/meta.json"
            Timber.i("[PRE-VERIFICATION] MetaUrl: $metaUrl")

            // Build request
            val requestBuilder = HttpRequest.Builder()
            requestBuilder.url(metaUrl)
            val request = requestBuilder.build()

            try {
                Timber.i("[PRE-VERIFICATION] Sending meta request to broker")
                // A blocking call, allowed here because doInBackground runs off the main thread.
                val response = HttpClient().newCall(request).execute()
                if (response.isSuccessful) {
                    Timber.i("[PRE-VERIFICATION] broker response successful")
                    val responseBody = response.body
                    val jsonString = responseBody!!.string()
                    Timber.i("[PRE-VERIFICATION] Received json: " + jsonString.replace("\n", "  "))
                    var jsonObject: JSONObject
                    try {
                        jsonObject = JSONObject(jsonString)
                        // PORTAL_HOST, XMPP_HOST, XMPP_DOMAIN and SPKI_FINGERPRINTS are required,
                        // since a missing one sets errorString; BUG_REPORT and REPORT_HOST are
                        // optional and stay null when absent.
                        portalHost = if (jsonObject.has("PORTAL_HOST")) {
                            jsonObject.getString("PORTAL_HOST")
                        } else {
                            errorString = "No portal host available from broker"
                            Timber.e(errorString)
                            null
                        }
                        if (jsonObject.has("XMPP_HOST")) {
                            xmppHost = jsonObject.getString("XMPP_HOST")
                            // Host name and alias both equal XMPP_HOST, and the conference host
                            // and domain are derived from it, so a host H gives conference.H for
                            // both.
                            xmppHostName = xmppHost
                            xmppHostAlias = xmppHostName
                            conferenceHost = "conference.$xmppHostName"
                            conferenceDomain = conferenceHost
                        } else {
                            errorString = "No xmpp host available from broker"
                            Timber.e(errorString)
                        }
                        if (jsonObject.has("XMPP_DOMAIN")) {
                            xmppDomain = jsonObject.getString("XMPP_DOMAIN")
                        } else {
                            errorString = "No xmpp domain available from broker"
                            Timber.e(errorString)
                        }
                        if (jsonObject.has("BUG_REPORT")) {
                            bugReportUrl = jsonObject.getString("BUG_REPORT")
                        }
                        if (jsonObject.has("REPORT_HOST")) {
                            reportHost = jsonObject.getString("REPORT_HOST")
                        }
                        // optJSONArray gives null when the key is missing or not an array, and
                        // either case counts as a failure.
                        val jsonSpki = jsonObject.optJSONArray("SPKI_FINGERPRINTS")
                        if (jsonSpki != null) {
                            spkiFingerprints = ArrayList()
                            var i = 0
                            val length = jsonSpki.length()
                            while (i < length) {
                                // Fingerprints are copied in array order.
                                spkiFingerprints!!.add(jsonSpki.getString(i))
                                i++
                            }
                        } else {
                            Timber.e(errorString)
                            errorString = "No SPKIs"
                        }
                    } catch (e: JSONException) {
                        // Covers a body that is not valid JSON or a value that cannot be read as a
                        // string; fields parsed before the exception keep their values but are not
                        // used.
                        errorString = e.toString()
                        Timber.e(errorString)
                    }
                } else {
                    errorString = "Failed to get meta info from broker. resp code: " + response.code
                    Timber.e(errorString)
                    response.close()
                }
            } catch (e: IOException) {
                // Network failures, such as an unreachable broker, end here and are logged only at
                // verbose level.
                errorString = "Error getting meta info from broker: $e"
                Timber.v(errorString)
            }
            return null
        }

        override fun onPostExecute(v: Void?) {
            super.onPostExecute(v)
            // Any broker failure shows one generic message, not the specific errorString.
            if (!errorString.isEmpty()) {
                Timber.i("There was an issue getting details from the broker. ErrorString: $errorString")
                Toast.makeText(applicationContext, "There was an issue verifying you. Please contact your administrator", Toast.LENGTH_SHORT).show()
                resetInputs()
            } else {
                // Catches a passcode that was only spaces, which became empty after trimming in
                // onClick.
                if (passcode != null && passcode.isEmpty()) {
                    Timber.i("Passcode is empty")
                    verificationInputEditText.error = getString(R.string.login_empty_passcode)
                    resetInputs()
                } else {
                    Timber.i("[PRE-VERIFICATION] Initialising runtime config with broker response")
                    // Write to singleton
                    val runtimeConfig = RuntimeConfig(userDomain, portalHost, xmppHost, xmppDomain, conferenceHost, conferenceDomain, xmppHostName, xmppHostAlias, bugReportUrl, reportHost, spkiFingerprints)
                    // The runtime config is installed before the token sync and the verify call,
                    // which follow it in that order.
                    PortalConfig.init(runtimeConfig, applicationContext)

                    Timber.i("[PRE-VERIFICATION] Sync'ing cloud messaging token")
                    viewModel.syncMessagingToken()

                    // passcode is non-null here because onClick always passes the trimmed string;
                    // the callbacks wrap this task so they can reach the activity.
                    viewModel.verify(passcode!!, AuthSuccessCallback(this@BrokerTask), AuthErrorCallback(this@BrokerTask))
                }
            }
        }
    }
}

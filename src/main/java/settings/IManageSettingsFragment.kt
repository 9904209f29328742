/*
 * Settings screen for linking and unlinking an account. onCreateView inflates the binding, and
 * onViewCreated then calls updateAccountUi. That method reads the stored auth token to choose the
 * button label, show or hide the account details and wire the click listeners. Login runs through
 * an activity started for result, and onActivityResult exchanges the returned intent for a token
 * and passes the response to the view model. The end-session result clears the stored token,
 * customer and user id before the UI is refreshed again.
 */
package settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.cascade.secure.R
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import config.PortalConfig
import com.cascade.secure.databinding.IManageSettingsBinding
import imanage.IManageService
import javax.inject.Inject
import net.openid.appauth.AuthorizationException
import org.json.JSONException
import org.json.JSONObject
import preferences.PreferenceService
import net.openid.appauth.EndSessionRequest
import timber.log.Timber
import views.ViewUtils2
import app.invites.BaseFragment
import app.conversation.listeners.MultiActionClickListener2

class IManageSettingsFragment : BaseFragment() {
    @Inject
    lateinit var iManageService: IManageService

    /**
     * Set in onCreateView; any earlier read, including a call to updateAccountUi, throws because
     * the lateinit is still uninitialized.
     */
    private lateinit var binding: IManageSettingsBinding
    @Inject
    lateinit var preferenceService: PreferenceService

    val viewModel by viewModels<IManageAuthFragmentViewModel>()

    fun updateAccountUi() {
        // Only the ENVESTNET profile recolours the link button and gives it a start-side link
        // icon, and this is skipped while the fragment has no context.
        if (PortalConfig.getProfileName() == "ENVESTNET") {
            context?.let {
                binding.linkButton.setTextColor(it.getColor(R.color.accent_envestnet))
                binding.linkButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_link_envestnet
                    ), null, null, null
                )
            }
        }
        // A stored token of any value counts as linked; only null selects Link Account.
        binding.linkButton.text =
            if (preferenceService.getString("imanage_auth_token", null) != null) {
                "Unlink Account"
            } else {
                "Link Account"
            }
        // Links the account, or unlinks it while it is linked.
        binding.linkButton.setOnClickListener(MultiActionClickListener2(this, 3))
        binding.connectAction.setOnClickListener {
            // With no login intent, the exception from buildAndNotifySetupException is thrown
            // inside the click handler; otherwise the result returns to onActivityResult under
            // REQUEST_CODE_IMANAGE_AUTH.
            startActivityForResult(iManageService.getAuthLoginIntent() ?: throw iManageService.buildAndNotifySetupException(), REQUEST_CODE_IMANAGE_AUTH)
        }
        // The account details layout is visible only while a token is stored.
        ViewUtils2.setVisible(binding.connectAccountLayout, preferenceService.getString("imanage_auth_token", null) != null)
        if(preferenceService.getString("imanage_auth_token", null) != null) {
            // Name and email are refreshed only while linked; after unlinking they keep their old
            // text, but their layout is hidden.
            binding.customerName.text = preferenceService.getString("imanage_customer_name", null)
            binding.customerEmail.text = preferenceService.getString("imanage_customer_email", null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            REQUEST_CODE_IMANAGE_AUTH -> {
                // A null result intent is logged and ignored, so the UI keeps its current state.
                if(data == null) {
                    Timber.e("Received null intent. Cannot continue with iManage auth")
                    return
                }
                // Any exception shows a no-connection toast. Otherwise a non-null response goes to
                // the view model, whose success callback refreshes the UI and whose failure
                // callback shows the same toast.
                iManageService.exchangeToken(data) { response, ex ->
                    if (ex != null) {
                        Toast.makeText(
                            requireActivity(),
                            R.string.no_server_connection,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (response != null) {
                        viewModel.handleAuthResponse(response,{
                            // handle auth success
                            Timber.i("successfully linked iManage account. Need to show some info")
                            updateAccountUi()
                        }, {
                            Toast.makeText(
                                requireActivity(),
                                R.string.no_server_connection,
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    }
                }
            }
            REQUEST_CODE_IMANAGE_DEAUTH -> {
                // A null result intent skips both parsing and clearing.
                data?.let { intent ->
                    // Parse the end-session response; malformed data throws
                    if (intent.hasExtra("net.openid.appauth.EndSessionResponse")) {
                        // Only JSONException is turned into IllegalArgumentException; the
                        // missing-request check throws IllegalArgumentException directly, and
                        // either one propagates out of onActivityResult.
                        try {
                            val json = JSONObject(intent.getStringExtra("net.openid.appauth.EndSessionResponse"))
                            if (!json.has("request")) {
                                throw IllegalArgumentException("authorization request not provided and not found in JSON")
                            }
                            EndSessionRequest.jsonDeserialize(json.getJSONObject("request"))
                            if (json.has("state")) json.getString("state")
                        } catch (ex: JSONException) {
                            throw IllegalArgumentException(
                                "Intent contains malformed auth response",
                                ex
                            )
                        }

                    }
                    // Stored credentials are cleared only when the intent carries no
                    // AuthorizationException; -1 is written under "imanage_customer".
                    val exception = AuthorizationException.fromIntent(intent)
                    if (exception == null) {
                        preferenceService.setString("imanage_auth_token", null)
                        preferenceService.setInt("imanage_customer", -1)
                        preferenceService.setString("imanage_user_id", null)
                        // The UI is rebuilt only after all three preferences are written, so the
                        // label and the visibility checks read the cleared token.
                        updateAccountUi()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = IManageSettingsBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateAccountUi()
    }

    companion object {
        /**
         * These request codes route results in onActivityResult, so the two values must stay
         * distinct.
         */
        private const val REQUEST_CODE_IMANAGE_AUTH = 202
        private const val REQUEST_CODE_IMANAGE_DEAUTH = 203
    }
}

/*
 * Runs an OAuth sign-in as soon as the screen is created, then lets the user call view model
 * actions from buttons and shows the results in a scrolling text view. The login intent comes from
 * the view model's auth handler and returns through onActivityResult under
 * AUTH_INTENT_RESULT_CODE. The handler turns the returned intent into an authorization response,
 * and doTokenRequest then exchanges its code for tokens with AppAuth. The upload button opens the
 * system document picker, and the chosen URI goes to the view model. One observer instance watches
 * the view model's state, attached in onResume and detached in onPause.
 */
package com.fenvotor.saltim.imanage.ui.view.activity

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import permissions.PermissionService
import base.BaseActivity
import base.ViewStateObserver
import client.AuthConfig
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest
import timber.log.Timber

class IManageActivity : BaseActivity()
{
    private lateinit var authHelper : PermissionService

    private lateinit var getUserInfoButton : Button
    private lateinit var getWorkspacesButton : Button
    private lateinit var getFoldersButton : Button
    private lateinit var uploadButton : Button

    private lateinit var textView : TextView

    /**
     * The viewModels delegate scopes the view model to this activity, so it and its auth handler
     * outlive configuration changes.
     */
    private val viewModel by viewModels<IManageActivityViewModel>()

    /**
     * This single instance is kept so that onPause can remove the same observer that onResume
     * added.
     */
    private val observer = ViewStateObserver(this)
    private val permissionLauncher = registerForActivityResult( ActivityResultContracts.RequestPermission()) { isGranted ->
        Timber.i("[IMANAGE] permission granted: $isGranted")
    }
    /**
     * OpenDocument gives null when the user backs out of the picker, so only an actual selection
     * reaches upload.
     */
    val documentLauncher = registerForActivityResult( ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.upload(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        SaltIMApplication.instance
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(SaltIMApplication.getAppTheme())
        setContentView(R.layout.activity_imanage)

        // Find views
        getUserInfoButton = findViewById(R.id.user_info_button)
        getWorkspacesButton = findViewById(R.id.workspaces_button)
        getFoldersButton = findViewById(R.id.folders_button)
        uploadButton = findViewById(R.id.upload_button)
        textView = findViewById(R.id.text)

        // Set up button listeners
        getUserInfoButton.setOnClickListener { viewModel.getUserInfo() }
        getWorkspacesButton.setOnClickListener { viewModel.getWorkspaces() }
        getFoldersButton.setOnClickListener { viewModel.getFolders() }
        uploadButton.setOnClickListener { documentLauncher.launch(arrayOf("*/*")) }
        // Without a movement method, text longer than the view would be cut off instead of
        // scrolling.
        textView.movementMethod = ScrollingMovementMethod()

        // If the auth handler yields no login intent, the setup exception it builds is thrown and
        // onCreate stops here.
        startActivityForResult(viewModel.authHandler.getAuthLoginIntent() ?: throw viewModel.authHandler.buildAndNotifySetupException(), AUTH_INTENT_RESULT_CODE)
    }

    companion object
    {
        const val DEFAULT_INDEX = 0

        // This request code routes the login result to the matching branch in onActivityResult.
        private const val AUTH_INTENT_RESULT_CODE = 202

        // Exchanges the authorization code grant for the authentication and access tokens.
        private fun doTokenRequest(activity: IManageActivity, authResponse: AuthorizationResponse)
        {
            Timber.i("[IMANAGE] retrieve tokens")
            val tokenRequest: TokenRequest = authResponse.createTokenExchangeRequest()
            // A new AuthorizationService is created for each request and disposed in the callback,
            // after both success and failure.
            val authService = AuthorizationService(activity)
            authService.performTokenRequest(tokenRequest, AuthConfig("CLIENT_SECRET_PLACEHOLDER")) { tokenResponse, exception ->
                if (tokenResponse != null) {
                    Timber.i("[IMANAGE] token request succeeded")
                } else {
                    Timber.e("[IMANAGE] token request failed: $exception")
                }
                authService.dispose()
            }
        }
    }

    /**
     * While paused, the activity receives no view state updates.
     */
    override fun onResume()
    {
        super.onResume()

        // Add observer
        viewModel.viewState.observe(this, observer)
    }

    override fun onPause()
    {
        super.onPause()

        // Remove observer
        viewModel.viewState.removeObserver(observer)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, intent)
        Timber.i("[IMANAGE] onActivityResult")
        when (requestCode)
        {
            AUTH_INTENT_RESULT_CODE ->
            {
                // Without the returned intent there is no authorization response to process, so
                // the flow ends.
                if (intent == null)
                {
                    Timber.e("Received null intent. Cannot continue.")
                    return
                }

                // The view model's auth handler processes the returned auth intent; on success
                // the authentication code grant is exchanged for the authentication and access tokens.
                viewModel.authHandler.exchangeToken(intent) { authResponse, authException ->
                    when {
                        // The exception is checked first, so a response is used only when no
                        // exception came back; if both are null, nothing happens.
                        authException != null -> {
                            // Failed to authenticate.
                            Timber.i("[IMANAGE] received authException. Cannot continue: $authException")
                        }
                        authResponse != null -> {
                            // Authentication succeeded. Do Token Request to exchange the
                            // authentication code grant for the authentication and access tokens.
                            Timber.i("[IMANAGE] authResponse not null. Handling successful auth response: $authResponse")
                            doTokenRequest(this, authResponse)
                        }
                    }
                }
            }
        }
    }
}

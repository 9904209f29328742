/*
 * Shows a spinner while it links the iManage account. With a stored token, it waits for a fresh
 * token from authStateHelper and reads the user's details on the IO dispatcher. Without a token,
 * it starts the login activity and exchanges the returned data for a token, which the view model
 * handles. Every failure, whether missing data, a null token or an error, goes to
 * AuthFailureHandler; success goes to NavigateToWorkspaces.
 */
package com.fenvotor.saltim.imanage.ui.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import app.imanage.AuthFailureHandler
import app.imanage.NavigateToWorkspaces
import app.imanage2.getUserInfo
import app.invites.BaseFragment
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * First step of the iManage export: signs in to iManage when the account is not linked yet, reads
 * the user's details, then goes on to the workspaces.
 */
class IManageAuthFragment : BaseFragment() {

    /**
     * Fragment-scoped; it holds the preference service and authStateHelper used in both paths.
     */
    private val viewModel by viewModels<IManageAuthFragmentViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated fragment does nothing, so the login is not started a second time.
        if (savedInstanceState != null) return
        // A stored token means the account is already linked, so no login screen is shown.
        if (viewModel.preferenceService.getString("imanage_auth_token", null) != null) {
            // Linked already: the details are read again with a fresh token.
            viewModel.authStateHelper.registerResultHandler { token, _, ex ->
                if (ex != null || token == null) {
                    AuthFailureHandler(this).invoke()
                } else {
                    GlobalScope.launch(Dispatchers.IO) { getUserInfo(viewModel, AuthFailureHandler(this@IManageAuthFragment), NavigateToWorkspaces(this@IManageAuthFragment)) }
                }
            }
        } else {
            // With no login intent, the helper builds an exception and throws it here.
            val intent = viewModel.authStateHelper.getAuthLoginIntent() ?: throw viewModel.authStateHelper.buildAndNotifySetupException()
            startActivityForResult(intent, REQUEST_CODE_IMANAGE_AUTH)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to other handlers.
        if (requestCode != REQUEST_CODE_IMANAGE_AUTH) return
        // Without result data there is nothing to exchange for a token.
        if (data == null) {
            AuthFailureHandler(this).invoke()
            return
        }
        viewModel.authStateHelper.exchangeToken(data) { response, _ ->
            if (response == null) {
                AuthFailureHandler(this).invoke()
            } else {
                // The view model takes the token response together with both the success and the
                // failure handler.
                viewModel.handleAuthResponse(response, NavigateToWorkspaces(this), AuthFailureHandler(this))
            }
        }
    }

    private companion object {
        /**
         * Only has to be distinct from the fragment's other request codes so that onActivityResult
         * can recognise this login.
         */
        const val REQUEST_CODE_IMANAGE_AUTH = 202
    }
}

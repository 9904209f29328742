package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.imanage2.retrieveTokens
import documents.DocumentUploader
import imanage.IManageService
import net.openid.appauth.AuthorizationResponse
import preferences.PreferenceService

/**
 * Linking the iManage account: exchanges the sign-in result for tokens, then reads and stores the
 * user's details ("imanage_customer", "imanage_user_id", "imanage_customer_email",
 * "imanage_customer_name").
 */
class IManageAuthFragmentViewModel(
    val preferenceService: PreferenceService,
    val authStateHelper: IManageService,
    val uploader: DocumentUploader
) : ViewModel() {

    /** [onSuccess] once the user's details are stored; [onFailure] when the token request failed. */
    fun handleAuthResponse(response: AuthorizationResponse, onSuccess: () -> Unit, onFailure: () -> Unit) {
        retrieveTokens(this, response, onSuccess, onFailure)
    }
}

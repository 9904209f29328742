/*
 * Exchanges an authorization response for tokens through authStateHelper and, once an access token
 * is present, fetches user info in an IO coroutine, passing the outcome to the success or failure
 * callback.
 */
package app.imanage2

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse as c_2
import timber.log.Timber

internal fun retrieveTokens(
    model: IManageAuthFragmentViewModel,
    request: c_2,
    successCallback: () -> Unit,
    failureCallback: () -> Unit
) {
    fun onAuthFailed() {
        Timber.e("Failed to retrieve tokens")
        failureCallback()
    }

    // An exception goes to onAuthFailed, and a non-null first string is taken as the access token
    // and starts getUserInfo, with successCallback serving as its recallSubscriber.
    val resultHandler: (String?, String?, AuthorizationException?) -> Unit = { token, _, ex ->
        if (ex != null) {
            Timber.e("iManage auth failed: $ex")
            onAuthFailed()
        } else {
            token?.let {
                GlobalScope.launch(Dispatchers.IO) { getUserInfo(model, failureCallback) { successCallback() } }
            } ?: run {
                Timber.e("Cannot request user info. No access token")
            }
        }
    }

    fun afterRegisterResultHandler() {
        model.authStateHelper.registerResultHandler(resultHandler)
    }

    model.authStateHelper.performTokenRequest(request.createTokenExchangeRequest(), ::afterRegisterResultHandler, ::onAuthFailed)
}

/*
 * Handles the OAuth result for workspaces: given an access token and no error, it starts
 * fetchWorkspaces on the view model's scope with the IO dispatcher. Neither the token nor the
 * region URL is passed on; only the token's presence gates the fetch.
 */
package app.imanage2

import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import timber.log.Timber

class OAuthWorkspacesCallback(val model: IManageActivityViewModel) :
    (String?, String?, AuthorizationException?) -> Unit {

    override fun invoke(accessToken: String?, regionApiUrl: String?, e: AuthorizationException?) {
        // An exception takes priority: a non-null e stops the fetch even when a token was also
        // given.
        e?.let { Timber.e("OAuth Failed: $e") } ?: run {
            accessToken?.run {
                Timber.i("OAuth succeeded. Got access token")
                // viewModelScope cancels this fetch when the view model is cleared.
                model.viewModelScope.launch(Dispatchers.IO) {
                    fetchWorkspaces(model)
                }
            } ?: Timber.e("OAuth failed. No access token received")
        }
    }
}

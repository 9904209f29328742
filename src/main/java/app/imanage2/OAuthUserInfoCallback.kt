/*
 * Handles the OAuth result for user info like the folders callback, starting fetchUserInfo on the
 * IO dispatcher when an access token arrives without an error.
 */
package app.imanage2

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import timber.log.Timber

class OAuthUserInfoCallback(val model: IManageActivityViewModel) :
    (String?, String?, AuthorizationException?) -> Unit {

    override fun invoke(accessToken: String?, regionApiUrl: String?, e: AuthorizationException?) {
        // A null token with no exception only logs an error.
        e?.let { Timber.e("OAuth Failed: $e") } ?: run {
            accessToken?.run {
                Timber.i("OAuth succeeded. Got access token")
                // GlobalScope is not tied to the view model, so this fetch keeps running after the
                // view model is cleared, unlike the folders and workspaces callbacks.
                GlobalScope.launch(Dispatchers.IO) {
                    fetchUserInfo(model)
                }
            } ?: Timber.e("OAuth failed. No access token received")
        }
    }
}

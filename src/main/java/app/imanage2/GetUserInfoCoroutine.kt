/*
 * Requests the signed-in user's profile, saves the customer id, user id, email and name into
 * preferences, then runs recallSubscriber on the main thread, while an error status runs onFailure
 * there instead. retrieveTokens launches it once an access token arrives, and getSubFolders and
 * uploadFile later read the stored customer id.
 */
package app.imanage2

import com.fenvotor.saltim.api.model.ApiResult as Resource
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun CoroutineScope.getUserInfo(viewModel: IManageAuthFragmentViewModel, onFailure: () -> Unit, recallSubscriber: () -> Unit) {
    Timber.i("requesting user info")
    val result = viewModel.uploader.dataSource.execute { userInfo() }
    when (result.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("iManage user info request success: ${result.data}")
            // If a success response has no data or no user, nothing is stored and neither callback
            // runs.
            result.data?.data?.user?.let { user ->
                //store data locally
                Timber.i("Storing customer_id: ${user.customer_id}")
                Timber.i("Storing user id: ${user.id}")
                Timber.i("Storing email: ${user.email}")
                Timber.i("Storing name: ${user.name}")
                // These values are written before recallSubscriber is called, so the code it
                // notifies can already read them back.
                with(viewModel.preferenceService) {
                    setInt("imanage_customer", user.customer_id)
                    setString("imanage_user_id", user.id)
                    setString("imanage_customer_email", user.email)
                    setString("imanage_customer_name", user.name)
                }
                //notify receivers
                withContext(Dispatchers.Main) { recallSubscriber() }
            }
        }
        // LOADING only logs; ERROR tells the waiting caller through onFailure, on the main thread.
        Resource.Status.LOADING -> Timber.i("Requesting iManage user info")
        Resource.Status.ERROR -> {
            Timber.e("[IMANAGE] Failed to get imanage user info: ${result.message}")
            withContext(Dispatchers.Main) { onFailure() }
        }
    }
}

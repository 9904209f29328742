/*
 * Fetches iManage workspaces for the customer id that fetchUserInfo saved, and posts to the view
 * model either the workspace data's toString text, the error message or a loading notice.
 */
package app.imanage2

import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import com.fenvotor.saltim.api.model.ApiResult as Resource
import timber.log.Timber

suspend fun fetchWorkspaces(model: IManageActivityViewModel) {
    // Falls back to -1 when no customer id has been stored.
    val customerId = SettingsStore.getInt("imanage_customer", -1)

    val response = model.repository.fetchWorkspaces(customerId)
    when (response.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("iManage workspaces request success: ${response.data}")
            response.data?.let {
                // Posts the raw toString of the data, unlike fetchFolders, which formats one line
                // per item; null data posts nothing.
                model.postMessage(it.data.toString())
            }
        }
        Resource.Status.ERROR -> {
            Timber.e("Failed to get iManage workspaces: ${response.message}")
            model.postMessage("Failed to get iManage workspaces: ${response.message}")
        }

        Resource.Status.LOADING -> {
            Timber.i("Requesting iManage workspaces")
            model.postMessage("Requesting iManage workspaces")
        }
    }
}

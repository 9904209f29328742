/*
 * Fetches the iManage user info and, on success, saves the user's customer id in SettingsStore
 * under imanage_customer, which fetchFolders and fetchWorkspaces read afterwards, then posts the
 * data's text to userInfo. Errors and the loading state are posted as messages instead.
 */
package app.imanage2

import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import com.fenvotor.saltim.api.model.ApiResult as Resource
import timber.log.Timber

suspend fun fetchUserInfo(model: IManageActivityViewModel) {
    Timber.i("[IMANAGE] requesting user info")
    val response = model.repository.fetchUserInfo()
    when (response.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("[IMANAGE] iManage user info request success: ${response.data}")
            response.data?.let { userInfo ->
                userInfo.data.user?.let {
                    Timber.i("[IMANAGE] Storing customer_id: ${it.customer_id}")
                    // setInt takes the value first and the key second, the reverse of getInt's
                    // key-first order.
                    SettingsStore.setInt(it.customer_id, "imanage_customer")
                    // postValue is used because this runs on an IO dispatcher thread, not the main
                    // thread.
                    model.userInfo.postValue(userInfo.data.toString())
                }
            }
        }
        Resource.Status.ERROR -> {
            Timber.e("[IMANAGE] Failed to get imanage user info: ${response.message}")
            model.postMessage("Failed to get user info: ${response.message}")
        }
        Resource.Status.LOADING -> {
            model.postMessage("[IMANAGE] Requesting iManage user info")
            Timber.i("Requesting iManage user info")
        }
    }
}

/*
 * Requests iManage box folders for the stored customer id and reports the outcome through the view
 * model's postMessage: one line per folder on success, the message on error, a progress text while
 * loading. The request suspends inside the repository; OAuthFoldersCallback launches this on the
 * IO dispatcher once OAuth returns a token.
 */
package app.imanage2

import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import com.fenvotor.saltim.api.model.ApiResult as Resource
import timber.log.Timber

suspend fun fetchFolders(model: IManageActivityViewModel) {
    // -1 is passed on unchanged when fetchUserInfo has not yet stored a customer id.
    val customerId = SettingsStore.getInt("imanage_customer", -1)
    val response = model.repository.fetchBoxFolders(customerId)
    when (response.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("iManage folders request success: ${response.data}")
            response.data?.let {
                // Builds one line per folder, such as "Id:7 Name:Docs" and a newline; an empty
                // list posts an empty string, and null data posts nothing.
                val responseString = StringBuilder().apply {
                    it.data.forEach {
                        append("Id:").append(it.id).append(" Name:").append(it.name).append("\n")
                    }
                }.toString()
                model.postMessage(responseString)
            }
        }
        Resource.Status.ERROR -> {
            Timber.e("Failed to get iManage folders: ${response.message}")
            model.postMessage("Failed to get iManage folders: ${response.message}")
        }

        Resource.Status.LOADING -> {
            Timber.i("Requesting imanage folders")
            model.postMessage("Requesting imanage folders")
        }
    }
}

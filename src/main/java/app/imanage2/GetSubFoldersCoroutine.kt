/*
 * Fetches the active subfolders of the view model's current folder through the uploader's data
 * source and publishes a non-empty list to subFoldersLiveData, while LOADING and ERROR outcomes
 * are only logged.
 */
package app.imanage2

import com.fenvotor.saltim.api.model.ApiResult as Resource
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal suspend fun CoroutineScope.getSubFolders(viewModel: IManageFolderFragmentViewModel) {
    // The customer id is read with -1 as the fallback, and getUserInfo stores it under this same
    // key, so that request should have succeeded before this one runs.
    val customerId = viewModel.preferenceService.getInt("imanage_customer", -1)
    val folder = viewModel.folder
    val result = viewModel.uploader.dataSource.execute { subFolders(customerId, "ACTIVE", id = folder.id) }
    when (result.status) {
        Resource.Status.SUCCESS -> {
            result.data?.let { response ->
                if (response.data.isEmpty()) {
                    Timber.w("No folders returned for folder id: ${viewModel.folder.id}")
                    return
                }
                viewModel.subFoldersLiveData.postValue(response.data.toMutableList())
            }
        }
        Resource.Status.LOADING -> Timber.i("Requesting subfolders for folder id: ${viewModel.folder.id}")
        Resource.Status.ERROR -> Timber.e("Failed to get subfolders for folder id: ${viewModel.folder.id}: ${result.message}")
    }
}

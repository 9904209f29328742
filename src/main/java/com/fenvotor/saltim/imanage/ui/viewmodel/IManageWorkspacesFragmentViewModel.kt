/*
 * Fetches the workspaces of the customer id stored under "imanage_customer" on the IO dispatcher
 * and posts them to the workspaces LiveData the screen observes. Nothing is loaded until
 * loadWorkspaces is called, and each successful call replaces the whole list.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.imanage.network.entities.Workspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preferences.PreferenceService
import remote.IManageRemoteDataSource
import timber.log.Timber

/** The iManage workspaces of the signed-in customer, to export into. */
class IManageWorkspacesFragmentViewModel(
    private val dataSource: IManageRemoteDataSource,
    private val preferenceService: PreferenceService
) : ViewModel() {

    val workspaces = MutableLiveData<List<Workspace>>()

    /** Reads the workspaces; on failure the list is not changed. */
    fun loadWorkspaces() {
        viewModelScope.launch(Dispatchers.IO) {
            // When no customer id is stored, -1 is sent as the id.
            val result = dataSource.fetchWorkspaces(preferenceService.getInt("imanage_customer", -1))
            if (result.status == ApiResult.Status.SUCCESS) {
                // postValue is used because this runs off the main thread. A success with no body
                // posts an empty list instead of keeping the old one.
                workspaces.postValue(result.data?.data ?: emptyList())
            } else {
                Timber.e("[IMANAGE] Failed to get workspaces: ${result.message}")
            }
        }
    }
}

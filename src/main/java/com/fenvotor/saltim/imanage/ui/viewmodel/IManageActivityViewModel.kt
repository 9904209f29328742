package com.fenvotor.saltim.imanage.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.attachments.FileService
import app.imanage2.OAuthFoldersCallback
import app.imanage2.OAuthUserInfoCallback
import app.imanage2.OAuthWorkspacesCallback
import app.imanage2.uploadFile
import documents.DocumentUploader
import imanage.IManageService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preferences.PreferenceService
import remote.IManageRemoteDataSource

/**
 * The iManage test screen: signs in, then asks for the user, the workspaces, the folders, or
 * uploads a file, showing each answer as text ([viewState]).
 */
class IManageActivityViewModel(
    val authHandler: IManageService,
    val repository: IManageRemoteDataSource,
    val documentUploader: DocumentUploader,
    val fileService: FileService,
    val preferenceService: PreferenceService
) : ViewModel() {

    /** What the screen shows. */
    val viewState = MutableLiveData<String>()

    /** The user's details, once read. */
    val userInfo = MutableLiveData<String>()

    fun postMessage(message: String) = viewState.postValue(message)

    fun getUserInfo() = authHandler.registerResultHandler(OAuthUserInfoCallback(this))

    fun getWorkspaces() = authHandler.registerResultHandler(OAuthWorkspacesCallback(this))

    fun getFolders() = authHandler.registerResultHandler(OAuthFoldersCallback(this))

    fun upload(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) { uploadFile(this@IManageActivityViewModel, uri) }
    }
}

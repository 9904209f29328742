/*
 * Backs the group edit screen. loadGroup fills the group LiveData on the IO dispatcher. Every
 * picture change reads that value for the group's jid, so uploads do nothing until a group has
 * loaded. Renames go to the portal by jid, and changeGroupMembers runs only when the portal
 * accepts. Each picture source (uri bytes, JPEG at quality 90, or an empty array for clearing)
 * goes through upload. When the portal's response is not an error, upload writes the returned
 * image onto the stored group and posts a GroupEvent.
 */
package com.fenvotor.saltim.ui.editgroupinfo.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.attachments.FileService
import app.groupsync.GroupChatNetworkUtils
import avatars.AvatarRepository
import calls.events.actions.GroupEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Group2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import repositories.GroupRepository
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The group edit screen: the group shown, renaming it and changing or clearing its picture on the
 * portal. Once the portal accepts, the stored group is brought up to date.
 */
class EditGroupActivityViewModel(
    private val groupRepository: GroupRepository,
    private val avatarRepository: AvatarRepository,
    private val fileService: FileService
) : ViewModel() {

    val group = MutableLiveData<Group2?>()

    /**
     * postValue is used because the lookup runs off the main thread; a missing group posts null.
     */
    fun loadGroup(groupJid: String) {
        viewModelScope.launch(Dispatchers.IO) { group.postValue(groupRepository.getGroup(groupJid)) }
    }

    /** Renames group [groupJid] to [name]. */
    fun updateName(groupJid: String, name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ApiUtils.apiChangeGroupName(JSONObject().put("name", name).toString(), groupJid).use {
                    // A refused rename is only logged, and the stored group stays unchanged.
                    if (!it.isSuccessful) Timber.e("Group rename refused: ${it.code} ${it.message}")
                    else GroupChatNetworkUtils.changeGroupMembers(groupJid)
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to rename group $groupJid")
            }
        }
    }

    /** The content uri of [file], for the camera to write the photo to. */
    fun getFileUri(file: File): Uri = fileService.getFileUri(file)

    fun uploadAvatarFromUri(uri: Uri) = upload {
        SaltIMApplication.instance.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }

    fun uploadAvatarFromBitmap(bitmap: Bitmap) = upload {
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Back to the default picture. */
    fun clearGroupImage() = upload { ByteArray(0) }

    private fun upload(jpeg: () -> ByteArray?) {
        // The jid is read before launching; with no loaded group the call returns silently.
        val groupJid = group.value?.jid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A null result, such as a uri whose stream cannot be opened, stops the upload with
            // nothing sent.
            val bytes = jpeg() ?: return@launch
            val response = avatarRepository.uploadGroupAvatar(groupJid, bytes)
            // An "error" status is logged. A null response changes nothing. Any other response
            // replaces the stored group's image and notifies subscribers through GroupEvent.
            if (response?.status == "error") Timber.e("Group picture refused: ${response.reason}")
            else if (response != null) groupRepository.getGroup(groupJid)?.let {
                it.image = response.image
                groupRepository.dao.update(it)
                EventBus.getDefault().post(GroupEvent())
            }
        }
    }
}

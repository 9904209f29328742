package com.fenvotor.saltim.ui.profile.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.SaltIMApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.lifecycle.ViewModel
import avatars.AvatarRepository
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import calls.events.actions.AvatarUpdatedEvent
import app.attachments.FileService
import org.greenrobot.eventbus.EventBus
import preferences.PreferenceService
import timber.log.Timber

@StabilityInferred(parameters = 0)
class ProfileFragmentViewModel(
    val fileService: FileService,
    val avatarRepository: AvatarRepository,
    val preferenceService: PreferenceService): ViewModel() {

    /** The content uri the camera writes the picture taken into [file] through. */
    fun getFileUri(file: File): Uri = fileService.getFileUri(file)

    /** Uploads the (cropped) picture at [uri] as this user's avatar. */
    fun uploadAvatar(uri: Uri) = upload {
        SaltIMApplication.instance.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }

    /** Uploads [bitmap] (a picture made larger than the one picked) as this user's avatar, as a JPEG. */
    fun uploadResizedAvatar(bitmap: Bitmap) = upload {
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
    }

    /** Goes back to the default picture: the portal is sent an empty one, and the stored address is dropped. */
    fun removeAvatar() {
        viewModelScope.launch(Dispatchers.IO) {
            val response = avatarRepository.uploadAvatar(ByteArray(0)) ?: return@launch
            if (response.status == "error") {
                Timber.e("Failed to remove the avatar image: " + response.reason)
            } else {
                SettingsStore.setString("my_avatar", null)
                EventBus.getDefault().post(AvatarUpdatedEvent())
            }
        }
    }

    private fun upload(jpeg: () -> ByteArray?) {
        viewModelScope.launch(Dispatchers.IO) {
            val bytes = try { jpeg() } catch (e: IOException) { Timber.e(e); null } ?: return@launch
            avatarRepository.uploadAvatar(bytes)?.let { onAvatarUploaded(this@ProfileFragmentViewModel, it) }
        }
    }

    companion object {

        ///////////////////////////////////////////////////////////////
        //
        // Helpers and static methods.
        //
        ///////////////////////////////////////////////////////////////

        /**
         * Callback when an avatar upload operation completes.
         */
        @JvmStatic
        fun onAvatarUploaded(model: ProfileFragmentViewModel, response: UploadAvatarResponse) {

            // Only the literal status "error" counts as failure; any other status is handled as
            // success.
            if (response.status == "error") {
                Timber.e("Failed to upload new avatar image: " + response.reason);
            } else {
                // A success without an image URL leaves the stored avatar unchanged and raises no
                // AvatarUpdatedEvent.
                response.image?.let { imageUrl ->
                    Timber.i("Uploaded new avatar image: $imageUrl")

                    // Mirror the avatar image url for ourselves in our local preference manager.
                    Timber.i("Setting avatar url to: $imageUrl")
                    SettingsStore.setString("my_avatar", imageUrl)

                    // Notify that a new avatar image has been uploaded.
                    EventBus.getDefault().post(AvatarUpdatedEvent())
                }
            }
        }
    }
}

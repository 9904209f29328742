package com.fenvotor.saltim.ui.profile.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import avatars.AvatarRepository
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import calls.events.actions.AvatarUpdatedEvent
import app.attachments.FileService
import qh.c_2
import preferences.PreferenceService
import timber.log.Timber

@StabilityInferred(parameters = 0)
class ProfileFragmentViewModel(
    val fileService: FileService,
    val avatarRepository: AvatarRepository,
    val preferenceService: PreferenceService): ViewModel() {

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
                    c_2.c().h(AvatarUpdatedEvent())
                }
            }
        }
    }
}

package avatars

import android.util.Base64
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import com.fenvotor.saltim.avatars.network.model.UploadGroupAvatarResponse
import com.fenvotor.saltim.api.datasource.BaseDataSource
import com.fenvotor.saltim.api.model.ApiResult
import config.PortalConfig
import network.api.AvatarApi
import services.DeviceService
import timber.log.Timber

/**
 * Repository of avatars of this user and contacts, kept on the portal: uploads this user's or a group's
 * picture.
 */
class AvatarRepository(private val avatarApi: AvatarApi, private val deviceService: DeviceService) : BaseDataSource() {

    /**
     * Makes [jpeg] this user's picture (empty: back to the default picture); the portal's answer (with the
     * picture's address), or null when it could not be asked.
     */
    suspend fun uploadAvatar(jpeg: ByteArray): UploadAvatarResponse? {
        val url = "https://${PortalConfig.portalHost}/api3/im/${deviceService.deviceId}/avatar"
        val body = UploadAvatarRequestBody(Base64.encodeToString(jpeg, Base64.NO_WRAP))
        val result = getResult { avatarApi.uploadAvatar(url, body) }
        if (result.status != ApiResult.Status.SUCCESS) Timber.e("Failed to upload the avatar: ${result.message}")
        return result.data
    }

    /**
     * Makes [jpeg] the picture of group [groupJid] (empty: back to the default picture); the
     * portal's answer (with the picture's address), or null when it could not be asked.
     */
    suspend fun uploadGroupAvatar(groupJid: String, jpeg: ByteArray): UploadGroupAvatarResponse? {
        val url = "https://${PortalConfig.portalHost}/api3/im/${deviceService.deviceId}/groups/$groupJid/avatar"
        val body = UploadAvatarRequestBody(Base64.encodeToString(jpeg, Base64.NO_WRAP))
        val result = getResult { avatarApi.uploadGroupAvatar(url, body) }
        if (result.status != ApiResult.Status.SUCCESS) Timber.e("Failed to upload the avatar of $groupJid: ${result.message}")
        return result.data
    }
}

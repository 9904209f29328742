/*
 * Retrofit suspend endpoints for avatar upload, group avatar upload and avatar refresh, each
 * taking its full target URL per call through @Url instead of a fixed path.
 */
package network.api

import com.fenvotor.saltim.avatars.network.model.RefreshAvatarResponse
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import com.fenvotor.saltim.avatars.network.model.UploadGroupAvatarResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface AvatarApi
{
    // Returning Response lets callers read the HTTP status and error body rather than get an
    // exception for non-2xx codes.
    @POST
    suspend fun uploadGroupAvatar(
        @Url url: String,
        @Body body: UploadAvatarRequestBody
    ): Response<UploadGroupAvatarResponse>

    @POST
    suspend fun uploadAvatar(
        @Url url: String,
        @Body body: UploadAvatarRequestBody
    ): Response<UploadAvatarResponse>

    @GET
    suspend fun refreshAvatar(@Url url: String): Response<RefreshAvatarResponse>
}

/*
 * Retrofit PUT of an app-settings body to a caller-given URL, with updatedAt sent as the "when"
 * query parameter.
 */
package network.api

import api.request.PutAppSettingsBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface AvatarUpdateApi
{
    @PUT
    suspend fun updateAvatar(
        @Url url: String,
        @Query("when") updatedAt: String,
        @Body body: PutAppSettingsBody
    ): Response<Any>
}

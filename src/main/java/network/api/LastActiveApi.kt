/*
 * Retrofit suspend POST of a last-active request body to a caller-supplied URL, returning the raw
 * Response for status checks.
 */
package network.api

import com.fenvotor.saltim.lastactive.network.model.RequestLastActiveRequestBody
import com.fenvotor.saltim.lastactive.network.model.RequestLastActiveResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface LastActiveApi
{
    @POST
    suspend fun requestLastActive(
        @Url url: String,
        @Body body: RequestLastActiveRequestBody
    ): Response<RequestLastActiveResponse>
}

package com.fenvotor.saltim.api.network

import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Interface for the API methods related to calling olm apis
 */
interface OlmApi {

    @GET
    suspend fun getOtk(@Url url: String): Response<OlmPreKeyGet>
}

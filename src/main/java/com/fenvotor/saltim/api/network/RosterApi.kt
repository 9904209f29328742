package com.fenvotor.saltim.api.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import roster.Roster

/**
 * Interface for the API methods related to getting the users roster
 */
interface RosterApi {

    /**
     * eTag goes out as If-None-Match, so an unchanged roster can come back as 304 without a body.
     */
    @GET("{deviceId}/roster_get")
    suspend fun getRoster(@Path("deviceId") deviceId: String, @Header("If-None-Match") eTag: String) : Response<Roster>
}

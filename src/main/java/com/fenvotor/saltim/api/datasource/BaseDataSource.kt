/*
 * Runs a suspending Retrofit call and turns every outcome into an ApiResult instead of throwing. A
 * 2xx response with a body becomes success with its headers. Anything else is logged and becomes
 * an error result.
 */
package com.fenvotor.saltim.api.datasource

import com.fenvotor.saltim.api.model.ApiResult
import retrofit2.Response
import timber.log.Timber

abstract class BaseDataSource {

    suspend fun <T> getResult(call: suspend () -> Response<T>): ApiResult<T> {
        return try {
            val response = call()
            val raw = response.raw()

            if (raw.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    ApiResult.success(body, raw.headers)
                } else {
                    // A 2xx reply without a body, such as a 204, still counts as a failure and
                    // reports its code and message.
                    error("${raw.code} ${raw.message}")
                }
            } else {
                error("${raw.code} ${raw.message}")
            }
        } catch (e: Exception) {
            // Exceptions thrown by the call end up here; when an exception has no message, its
            // toString is used.
            error(e.message ?: e.toString())
        }
    }

    /**
     * Logs the bare reason but returns it with a fixed prefix.
     */
    private fun <T> error(message: String): ApiResult<T> {
        Timber.e(message)
        return ApiResult.error("Network call has failed for the following reason: $message")
    }
}

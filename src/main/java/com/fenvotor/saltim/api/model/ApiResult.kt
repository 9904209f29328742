/*
 * Wraps the outcome of an API call as a status plus optional data, message and headers, and the
 * companion factories fix which fields each status fills.
 */
package com.fenvotor.saltim.api.model

import okhttp3.Headers as s_2

data class ApiResult<out T>(val status: Status, val data: T?, val message: String?, val headers: s_2?) {

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    companion object {
        fun <T> success(data: T?, headers: s_2?): ApiResult<T> {
            return ApiResult(Status.SUCCESS, data, null, headers)
        }

        /**
         * Error results never carry headers.
         */
        fun <T> error(message: String, data: T? = null): ApiResult<T> {
            return ApiResult(Status.ERROR, data, message, null)
        }

        fun <T> loading(data: T? = null): ApiResult<T> {
            return ApiResult(Status.LOADING, data, null, null)
        }
    }
}

/*
 * Signs each outgoing OkHttp request by computing a Hawk authorization value from its HTTP method
 * and full URL string and passing the rebuilt request on down the chain.
 */
package com.fenvotor.saltim.api.interceptors

import com.fenvotor.saltim.api.ApiUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AddHawkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method
        val url = request.url
        // Sign the request with a Hawk "Authorization" header
        val hawkHeader = ApiUtils.createHawkHeader(method, url.toString())
        val builder = request.newBuilder()
        // header() replaces any Authorization value already on the request.
        builder.header("Authorization", hawkHeader)
        val authenticatedRequest: Request = builder.build()
        return chain.proceed(authenticatedRequest)
    }

}

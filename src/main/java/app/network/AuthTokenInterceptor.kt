/*
 * OkHttp interceptor that rebuilds each request with X-Auth-Token set from the imanage_auth_token
 * preference and sends it down the chain.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import preferences.PreferenceService
import timber.log.Timber

/**
 * Adds the X-Auth-Token header, read from [PreferenceService], to every request.
 */
class AuthTokenInterceptor(private val preferenceService: PreferenceService): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        Timber.i("Adding X-Auth-Token header")
        // Any Chain that is not a RealInterceptorChain makes this cast throw.
        val actualChain = chain as RealInterceptorChain
        return actualChain.proceed(actualChain.request().newBuilder().run {
            // header replaces any existing X-Auth-Token value instead of adding another.
            header("X-Auth-Token", preferenceService.getString("imanage_auth_token", null))
            build()
        })
    }

}

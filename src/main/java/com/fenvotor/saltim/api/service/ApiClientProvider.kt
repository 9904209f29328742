/*
 * Lazily builds and caches one OkHttpClient with 30-second timeouts, a User-Agent interceptor and
 * a certificate-pinning TLS setup, and getClient returns the cached client or builds it on first
 * use. The notifier services derive their clients from it through newBuilder, so they inherit
 * these settings.
 */
package com.fenvotor.saltim.api.service

import app.auth.PinningTrustManager
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor
import timber.log.Timber
import okhttp3.OkHttpClient as x_2
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class ApiClientProvider {

    companion object {
        /** Read, connect and call timeout of the portal client. */
        private const val TIMEOUT_SECONDS = 30L
        private var instance: x_2? = null

        fun getClient(): x_2 = instance ?: instantiateClient()

        private fun instantiateClient(): x_2 {
            val httpClientBuilder = x_2.Builder()
            // Timeouts, given in seconds
            httpClientBuilder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            httpClientBuilder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            httpClientBuilder.callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            httpClientBuilder.interceptors().add(UserAgentInterceptor()) // adds the User-Agent header

            // The same PinningTrustManager type backs both the SSL context and OkHttp's own
            // certificate checks.
            try {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(PinningTrustManager()), null)
                httpClientBuilder.sslSocketFactory(sslContext.socketFactory, PinningTrustManager())
            } catch(e: Exception) {
                Timber.e(e.toString())
            }

            instance = httpClientBuilder.build()

            return instance!!
        }
    }
}

package com.fenvotor.saltim.api.service

import app.auth.PinningTrustManager
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor
import timber.log.Timber
import vg.x_2
import wg.b_2
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class ApiClientProvider {

    companion object {
        private var instance: x_2? = null

        /**
         * Built lazily on the first call and kept; every later call returns that same instance.
         */
        fun getClient(): x_2 = instance ?: instantiateClient()

        private fun instantiateClient(): x_2 {
            val httpClientBuilder = x_2.a_2()
            // Timeouts, given in seconds
            httpClientBuilder.z = b_2.b(TimeUnit.SECONDS)
            httpClientBuilder.y = b_2.b(TimeUnit.SECONDS)
            httpClientBuilder.x = b_2.b(TimeUnit.SECONDS)
            httpClientBuilder.c.add(UserAgentInterceptor()) // adds the User-Agent header

            // If TLS setup throws, the error is only logged and the client is still built and
            // cached without the pinning setup.
            try {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(PinningTrustManager()), null)
                httpClientBuilder.a(sslContext.socketFactory, PinningTrustManager())
            } catch(e: Exception) {
                Timber.e(e.toString())
            }

            instance = x_2(httpClientBuilder)

            return instance!!
        }
    }
}

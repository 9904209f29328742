/*
 * Replaces the User-Agent header of each outgoing request with one holding the Android release, a
 * fixed app id and version, and this device's id.
 */
package com.fenvotor.saltim.api.interceptors

import android.os.Build
import com.fenvotor.saltim.SaltIMApplication
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The device id is looked up through SaltIMApplication.AppHelper on every request.
        val userAgent = "android/" +
                Build.VERSION.RELEASE + " " +
                "org.example.messenger/11.32.0" + " " +
                "DeviceId" + "/" + SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.AppHelper.getInstance().applicationContext)
        val builder = chain.request().newBuilder()
        builder.header("User-Agent", userAgent)
        val requestWithUserAgent = builder.build()

        return chain.proceed(requestWithUserAgent)
    }
}

package com.fenvotor.saltim.api.interceptors

import android.os.Build
import com.fenvotor.saltim.SaltIMApplication
import vg.d0_2
import vg.u_2
import vg.z_2

class UserAgentInterceptor : u_2 {
    override fun intercept(chain: u_2.a_2): d0_2 {
        // Resulting shape: "android/<release> org.example.messenger/11.32.0 DeviceId/<id>", with
        // single spaces between parts; the device id is looked up per request.
        val userAgent = "android/" +
                Build.VERSION.RELEASE + " " +
                "org.example.messenger/11.32.0" + " " +
                "DeviceId" + "/" + SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.AppHelper.getInstance().applicationContext)
        val builder = z_2.a_2(chain.a())
        builder.a("User-Agent", userAgent)
        val requestWithUserAgent = builder.b()

        return chain.b(requestWithUserAgent)
    }
}

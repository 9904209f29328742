package com.fenvotor.saltim.api.interceptors

import com.fenvotor.saltim.api.ApiUtils
import vg.d0_2
import vg.u_2
import vg.z_2

class AddHawkInterceptor : u_2 {
    override fun intercept(chain: u_2.a_2): d0_2 {
        val request = chain.a()
        val method = request.b
        val url = request.a
        // Sign the request with a Hawk "Authorization" header
        val hawkHeader = ApiUtils.createHawkHeader(method, url.i)
        val builder = z_2.a_2(request)
        builder.a("Authorization", hawkHeader)
        val authenticatedRequest: z_2 = builder.b()
        return chain.b(authenticatedRequest)
    }

}

package mpop

import com.fenvotor.saltim.data.model.mpop.MPopDevice
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The portal's devices (MPOP) endpoints, under the device's own path: the user's devices, removing
 * one of them, and a passcode that signs a new device in to the same account.
 */
interface MPopApi {

    @GET("{deviceId}/mpop_devices")
    suspend fun getDevices(@Path("deviceId") deviceId: String): Response<List<MPopDevice>>

    @DELETE("{deviceId}/mpop_devices/{removedId}")
    suspend fun removeDevice(@Path("deviceId") deviceId: String, @Path("removedId") removedId: String): Response<Unit>

    @POST("{deviceId}/mpop_passcode")
    suspend fun createPasscode(@Path("deviceId") deviceId: String): Response<MPopPasscode>
}

/** A passcode for signing a new device in (with the account's domain), valid once. */
data class MPopPasscode(val passcode: String)

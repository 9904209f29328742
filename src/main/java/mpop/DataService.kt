package mpop

import com.fenvotor.saltim.api.datasource.BaseDataSource
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import services.DeviceService
import timber.log.Timber

/**
 * The user's devices on the portal (MPOP), asked for on behalf of this device.
 */
class DataService(private val api: MPopApi, private val deviceService: DeviceService) : BaseDataSource() {

    /** The user's devices, this one included; empty when the portal can't be asked. */
    suspend fun getDevices(): List<MPopDevice> {
        val result = getResult { api.getDevices(deviceService.deviceId) }
        if (result.status != ApiResult.Status.SUCCESS) Timber.e("[MPOP] Failed to get devices: ${result.message}")
        return result.data ?: emptyList()
    }

    /** Signs device [deviceId] out of the account; true when the portal removed it. */
    suspend fun removeDevice(deviceId: String): Boolean {
        val result = getResult { api.removeDevice(deviceService.deviceId, deviceId) }
        if (result.status != ApiResult.Status.SUCCESS) Timber.e("[MPOP] Failed to remove device $deviceId: ${result.message}")
        return result.status == ApiResult.Status.SUCCESS
    }

    /** A new one-time passcode for adding a device, or null when the portal can't give one. */
    suspend fun createPasscode(): String? {
        val result = getResult { api.createPasscode(deviceService.deviceId) }
        if (result.status != ApiResult.Status.SUCCESS) Timber.e("[MPOP] Failed to get a passcode: ${result.message}")
        return result.data?.passcode
    }
}

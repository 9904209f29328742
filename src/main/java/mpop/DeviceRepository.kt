package mpop

import com.fenvotor.saltim.data.model.mpop.MPopDevice
import javax.inject.Inject

/**
 * Repository of this user's devices (MPOP), kept on the portal: read through [dataSource].
 */
class DeviceRepository @Inject constructor(val dataSource: DataService) {

    /** The user's devices, this one included; empty when the portal can't be asked. */
    suspend fun getDevices(): List<MPopDevice> = dataSource.getDevices()
}

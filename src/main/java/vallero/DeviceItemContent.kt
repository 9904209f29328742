/*
 * Renders one row of a lazy device list: it reads the device at the given index, formats its
 * install and last-seen times with the fragment's formatter, and marks the row current when the id
 * matches.
 */
package vallero

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragment

class DeviceItemContent(
    val devices: List<MPopDevice>,
    val fragment: ValleRoFragment,
    val currentDeviceId: String
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside devices, so the lazy list must be sized from this same list.
        val device = devices[index]
        fragment.DeviceItem(
            deviceId = device.id,
            displayOS = device.displayOS,
            installedAt = fragment.timeFormatterService.format(device.installedAt),
            lastSeen = fragment.timeFormatterService.format(device.lastSeen),
            isCurrentDevice = device.id == currentDeviceId
        )
    }
}

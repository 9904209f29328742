/*
 * Composable wrapper that, when invoked, renders the fragment's DeviceList for the stored device
 * id.
 */
package vallero

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragment

class RecomposeDeviceListUpdater(
    val fragment: ValleRoFragment,
    val deviceId: String
) {

    @Composable
    operator fun invoke() {
        fragment.DeviceList(deviceId)
    }
}

/*
 * Holds display values already prepared for one device row and, when invoked during composition,
 * passes them unchanged, with the view model, to the fragment's DeviceItem.
 */
package vallero

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragment
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragmentViewModel

class DeviceListContentRecomposer(
    val fragment: ValleRoFragment,
    val viewModel: ValleRoFragmentViewModel,
    val deviceId: String,
    val displayOS: String,
    val installedAt: String,
    val lastSeen: String,
    val isCurrentDevice: Boolean
) {

    @Composable
    operator fun invoke() {
        fragment.DeviceItem(viewModel, deviceId, displayOS, installedAt, lastSeen, isCurrentDevice)
    }
}

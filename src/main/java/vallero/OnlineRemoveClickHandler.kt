/*
 * Removes a device and then refreshes the list. The click handler checks connectivity, runs the
 * removal on the IO dispatcher in the view model's scope, and hands the boolean outcome to
 * RemoveDeviceResultHandler. That handler logs the outcome and launches a second IO job, which
 * reloads the devices and posts them to the view model. When offline, the dialog is closed and a
 * toast explains why.
 */
package vallero

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class OnlineRemoveClickHandler(
    val viewModel: ValleRoFragmentViewModel,
    val deviceId: String,
    val dialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (SaltIMApplication.instance.isOnline()) {
            val onResult = RemoveDeviceResultHandler(deviceId, viewModel)
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                // Runs off the main thread, and the result is passed on whether or not removal
                // succeeded, so the list reloads in both cases.
                val removed = viewModel.controller.repository.dataSource.removeDevice(deviceId)
                onResult(removed)
            }
        } else {
            dialogState.value = false
            Toast.makeText(
                SaltIMApplication.instance.applicationContext,
                R.string.cannot_remove_device_while_offline, Toast.LENGTH_SHORT
            ).show()
        }
    }
}

class RemoveDeviceResultHandler(
    val deviceId: String,
    val viewModel: ValleRoFragmentViewModel
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        Timber.i("Remove device: $deviceId success?: $success")
        // Reloads the device list; when only one device is left and no other device was ever linked,
        // the single-device dialog is requested.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val devices = viewModel.controller.repository.getDevices()
            // postValue hands the list over to the main thread, because this coroutine runs on an
            // IO thread.
            viewModel.devices.postValue(devices)
            if (devices.size == 1 && !viewModel.singleDeviceDialogShown
                && !viewModel.preferenceService.getBoolean("mpop_had_additional_devices", false)
            ) {
                viewModel.showSingleDeviceDialog.value = true
            }
        }
    }
}

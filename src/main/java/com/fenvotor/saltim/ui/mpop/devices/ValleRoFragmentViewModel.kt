/*
 * Holds state for a device screen: the device list as LiveData, Compose state for loading and for
 * a single-device dialog, and the four services it was built with. It has no methods of its own,
 * so callers read and change these fields directly and decide when each flag flips.
 */
package com.fenvotor.saltim.ui.mpop.devices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import mpop.DeviceManager
import mpop.DeviceRepository
import services.DeviceService
import preferences.PreferenceService

@StabilityInferred(parameters = 0)
class ValleRoFragmentViewModel (
    val navigator: DeviceRepository,
    val controller: DeviceManager,
    val preferenceService: PreferenceService,
    val deviceService: DeviceService
): ViewModel() {

    val devices = MutableLiveData<List<MPopDevice>>()

    /**
     * Plain field, so changing it does not trigger recomposition or notify observers.
     */
    var isInitialized = false
    val isLoading: MutableState<Boolean> = mutableStateOf(false)

    /** Set once the single-device notice was shown, so it shows once per screen. */
    var singleDeviceDialogShown = false
    val showSingleDeviceDialog: MutableState<Boolean> = mutableStateOf(false)

}

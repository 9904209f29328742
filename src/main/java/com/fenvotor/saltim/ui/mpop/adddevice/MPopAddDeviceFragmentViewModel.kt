package com.fenvotor.saltim.ui.mpop.adddevice

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mpop.DataService

/**
 * The add-device screen: the one-time passcode the new device signs in with.
 */
class MPopAddDeviceFragmentViewModel(private val dataService: DataService) : ViewModel() {

    val passcode = MutableLiveData<String>()

    /** Asks the portal for a new passcode; nothing is shown when it can't give one. */
    suspend fun loadPasscode() {
        dataService.createPasscode()?.let { passcode.postValue(it) }
    }
}

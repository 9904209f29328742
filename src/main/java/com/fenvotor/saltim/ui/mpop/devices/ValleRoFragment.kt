/*
 * Shows the account's devices with Compose, drawn from the devices LiveData of a fragment-scoped
 * ValleRoFragmentViewModel. onViewCreated starts loadDevices, which reads the list on the IO
 * dispatcher, posts it to that LiveData and clears the loading flag on the main thread; DeviceList
 * observes the LiveData and recomposes when the list arrives. Each row is rendered through
 * DeviceItemContent, and DeviceItem draws one device with a remove confirmation whose open state
 * belongs to that row alone.
 */
package com.fenvotor.saltim.ui.mpop.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.fragment.findNavController
import app.invites.BaseFragment
import com.cascade.secure.R
import com.fenvotor.saltim.ui.mpop.MPopHostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.dialogs.MpopInformationDialog
import vallero.DeviceItemContent
import vallero.DismissDialogAction
import vallero.OfflineRemoveClickHandler
import vallero.OnlineRemoveClickHandler
import vallero.addDeviceIcon
import vallero.cancelButtonLabel
import vallero.confirmDeleteTitle
import vallero.deleteButtonLabel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The user's devices (MPOP): each with its system, when it was installed and last seen, this one
 * marked; any other can be removed (signed out), and a new one added (MPopAddDeviceFragment).
 */
class ValleRoFragment : BaseFragment() {

    /**
     * viewModels() scopes the view model to this fragment, so the loaded list and the dialog flags
     * outlive a recreated view.
     */
    private val viewModel: ValleRoFragmentViewModel by viewModels()

    /** Shows the portal's device times in the device's own time zone. */
    val timeFormatterService = DeviceTimeFormatter()

    /**
     * The current device's id is read once here and passed into the composition, so its row is
     * marked and gets no remove button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val currentDeviceId = viewModel.deviceService.deviceId
        return ComposeView(requireContext()).apply {
            setContent { DeviceList(currentDeviceId) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().title = getString(R.string.devices)
        loadDevices()
    }

    /** Reads the device list from the portal; more than one device is remembered for later. */
    private fun loadDevices() {
        // The flag is raised on the calling thread before the request starts and lowered from the
        // Main dispatcher after it, since the block in between runs on IO.
        viewModel.isLoading.value = true
        // viewModelScope keeps the request running when only the view goes away; it is cancelled
        // when the view model is cleared.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val devices = viewModel.controller.repository.getDevices()
            // With two devices the flag is stored as true; with one or none it keeps whatever
            // value it had, as nothing here clears it.
            if (devices.size > 1) viewModel.preferenceService.setBoolean("mpop_had_additional_devices", true)
            // postValue, not setValue, because this runs off the main thread.
            viewModel.devices.postValue(devices)
            viewModel.isInitialized = true
            // The nested launch is a child of the IO coroutine and switches back to Main just for
            // the flag.
            launch(Dispatchers.Main) { viewModel.isLoading.value = false }
        }
    }

    @Composable
    fun DeviceList(deviceId: String) {
        // The list starts empty, so no rows are drawn until the first posted value.
        val devices by viewModel.devices.observeAsState(emptyList())
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.mpop_add_device_fragment_link_new_device),
                    color = colorResource(R.color.accent), fontSize = 16.sp, fontWeight = FontWeight.Medium
                )
                // The route is the one MPopHostActivity registers for MPopAddDeviceFragment in its
                // graph.
                TextButton(onClick = { findNavController().navigate(MPopHostActivity.ADD_DEVICE) }) { addDeviceIcon() }
            }
            // Built again on each recomposition, so it always gets the latest list.
            val content = DeviceItemContent(devices, this@ValleRoFragment, deviceId)
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // One lazy item per index; each calls content with the item scope and that index.
                items(devices.size) { index -> content(this, index) }
            }
        }
        // Closing the information dialog clears the flag that shows it and records in the view
        // model that it was shown; MAX_DEVICES is passed as the limit it states.
        if (viewModel.showSingleDeviceDialog.value) {
            MpopInformationDialog(onClick = {
                viewModel.showSingleDeviceDialog.value = false
                viewModel.singleDeviceDialogShown = true
            }, mpopUserMaxLimit = MAX_DEVICES)
        }
    }

    @Composable
    fun DeviceItem(
        viewModel: ValleRoFragmentViewModel = viewModel(),
        deviceId: String,
        displayOS: String,
        installedAt: String,
        lastSeen: String,
        isCurrentDevice: Boolean
    ) {
        // remember keeps this row's dialog flag across recompositions, but not across a
        // configuration change.
        val dialogState = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = if (isCurrentDevice) "$displayOS (${stringResource(R.string.this_device)})" else displayOS,
                    color = colorResource(R.color.mainText), fontSize = 16.sp, fontWeight = FontWeight.Medium
                )
                Text(
                    text = stringResource(R.string.device_installed_at, installedAt),
                    color = colorResource(R.color.devices_fragment_secondary_text), fontSize = 14.sp
                )
                Text(
                    text = stringResource(R.string.device_last_seen, lastSeen),
                    color = colorResource(R.color.devices_fragment_secondary_text), fontSize = 14.sp
                )
            }
            // No remove button for the current device, so it can't sign itself out from this list.
            if (!isCurrentDevice) {
                TextButton(onClick = OfflineRemoveClickHandler(dialogState, viewModel), content = deleteButtonLabel)
            }
        }
        // The confirmation is drawn only while dialogState is true; the remove handler, the
        // dismiss action and the confirm handler all receive that same state.
        if (dialogState.value) {
            // Only the confirm button gets deviceId; a dismiss request and the cancel button share
            // DismissDialogAction.
            AlertDialog(
                onDismissRequest = DismissDialogAction(dialogState),
                title = confirmDeleteTitle,
                confirmButton = { TextButton(onClick = OnlineRemoveClickHandler(viewModel, deviceId, dialogState), content = deleteButtonLabel) },
                dismissButton = { TextButton(onClick = DismissDialogAction(dialogState), content = cancelButtonLabel) }
            )
        }
    }

    /** Formats the ISO 8601 (UTC) times of the device list as local date and time. */
    class DeviceTimeFormatter {
        /**
         * Null or empty input gives an empty string; text the parser can't read comes back
         * unchanged.
         */
        fun format(time: String?): String {
            if (time.isNullOrEmpty()) return ""
            return try {
                // A new parser for each call, so no SimpleDateFormat instance is shared, as that
                // class is not thread-safe. parse reads only the leading part matching the
                // pattern, so trailing fractions or a zone letter are ignored.
                val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                // The output uses the default locale and the device's time zone: a UTC time of
                // 23:30 shows as 00:30 of the next day in a zone one hour ahead.
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(parser.parse(time)!!)
            } catch (e: Exception) {
                // Any failure, including a null parse result, falls back to the raw text.
                time
            }
        }
    }

    /**
     * Used only as the limit passed to the single-device information dialog.
     */
    private companion object {
        /** How many devices an account can have, as the information dialog states. */
        const val MAX_DEVICES = 5
    }
}

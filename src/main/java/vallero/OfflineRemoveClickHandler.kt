/*
 * Handles a remove tap. When the application reports it is online, it opens the dialog through the
 * shared state. Otherwise it leaves the dialog untouched and shows a short toast saying a device
 * cannot be removed offline.
 */
package vallero

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragmentViewModel

class OfflineRemoveClickHandler(
    val dialogState: MutableState<Boolean>,
    val viewModel: ValleRoFragmentViewModel
) : () -> Unit {

    override fun invoke() {
        if (SaltIMApplication.instance.isOnline()) {
            dialogState.value = true
        } else {
            Toast.makeText(
                SaltIMApplication.instance.applicationContext,
                R.string.cannot_remove_device_while_offline, Toast.LENGTH_SHORT
            ).show()
        }
    }
}

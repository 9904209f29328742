package callbacks

import android.Manifest
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

/**
 * After the location permission explanation: asks for the precise location; once it is granted
 * the location screen opens.
 */
class LocationPermissionCallback(private val activity: AbstractConversationActivity) : () -> Unit {
    override fun invoke() {
        activity.locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}

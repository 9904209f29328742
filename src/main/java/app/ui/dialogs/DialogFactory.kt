/*
 * Holds the services that the dialog listeners in this package reach through their owner field,
 * such as resources, preferences, device info and the contact repository. It also offers a static
 * builder for a loading dialog.
 */
package app.ui.dialogs

import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.cascade.secure.R
import repositories.ContactRepository
import coroutines.IoScope
import mpop.DataService
import resources.ResourceService
import services.DeviceService
import preferences.PreferenceService

// Factory for building dialogs as required
class DialogFactory(val resourceService: ResourceService,
                    val deviceService: DeviceService,
                    val preferenceService: PreferenceService,
                    val dataService: DataService,
                    val appScope: IoScope,
                    val messageService: ContactRepository) {


    companion object {
        fun createLoadingDialog(activityContext: FragmentActivity, message: String?): AlertDialog {
            val view = LayoutInflater.from(activityContext).inflate(R.layout.layout_loading, null)
            // The safe call skips setting the text when the inflated layout has no view with this
            // id. A null message leaves the text empty.
            view.findViewById<TextView>(androidx.biometric.R.id.message)?.let { it.text = message }
            val builder = AlertDialog.Builder(activityContext, R.style.CustomAppCompatAlertDialog).setView(view)
            return builder.create()
        }
    }

}

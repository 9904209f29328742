/*
 * Builds the About screen in code rather than from a layout. It sets the activity title, then
 * fills a vertical layout on a white background with two lines of text: the version text and the
 * device id, both read from a DeviceService.
 */
package sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cascade.secure.R
import services.DeviceService

/**
 * The settings' second section: about this installation, its app version and device id (which
 * support asks for).
 */
class SecondSectionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val deviceService = DeviceService(context)
        requireActivity().title = getString(R.string.about)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(context.getColor(R.color.white))
            // A clickable layout takes the touches itself, so they don't reach views lying beneath
            // it.
            isClickable = true
            addView(TextView(context).apply { text = getString(R.string.app_version, deviceService.versionText) })
            // On first use, reading deviceId creates and stores a random id.
            addView(TextView(context).apply { text = getString(R.string.device_id, deviceService.deviceId) })
        }
    }
}

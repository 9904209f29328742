/*
 * Opens a mail-app chooser addressed to the portal's bug report address, or shows a short toast
 * when no address is set.
 */
package app.conversation.listeners

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import config.PortalConfig

/**
 * Contact support from the suspended screen: a mail to the profile's bug report address.
 */
class SuspendedClickListener(val activity: Activity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val address = PortalConfig.bugReportEmail
        if (address.isNullOrEmpty()) {
            Toast.makeText(activity, "Cannot complete action", Toast.LENGTH_SHORT).show()
            return
        }
        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links.
        val intent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:$address"))
        activity.startActivity(Intent.createChooser(intent, null))
    }
}

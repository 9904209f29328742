/*
 * Routes a view click to one of four actions chosen by actionId. The actions are: hide an open
 * chooser in a conversation, open contact info, open the upgrade URL in a viewer, or start the
 * contact selector from the main screen. Each branch casts activity to the type it needs, so the
 * id and the activity passed in must match.
 */
package app.conversation.listeners

import android.content.Intent
import android.net.Uri
import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.ForcedUpgradeActivity
import com.fenvotor.saltim.ui.main.MainActivity
import timber.log.Timber

class ActionClickListener(val activity: BaseActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                activity as AbstractConversationActivity
                if (activity.chooser.visibility == View.VISIBLE) {
                    activity.toggleChooser()
                }
            }
            1 -> {
                activity as SingleConversationActivity
                activity.openContactInfo()
            }
            2 -> {
                activity as ForcedUpgradeActivity
                Timber.i("%s user tapped upgrade now", "[FORCED-UPGRADE]")
                // extras!! throws if the launching intent carried no extras.
                val urlString = activity.intent.extras!!.getString("EXTRA_URL")

                val uri = Uri.parse(urlString)
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            else -> {
                // Every id other than 0, 1 or 2 lands here, so a mismatched id fails the cast
                // unless activity is a MainActivity.
                activity as MainActivity
                activity.startContactSelector(3, activity)
            }
        }
    }
}

/*
 * Checks the broadcast title and then asks for confirmation in a themed dialog. Its positive
 * button hands off to BroadcastPostConfirmListener, and its cancel button uses
 * IndexedDismissListener.
 */
package app.ui.callbacks

import android.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class BroadcastPublishClickListener(
    val activity: NewBroadcastPostActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val titleText = activity.etTitle.text
        // A null, empty or whitespace-only title shows a toast and returns without any dialog; for
        // example, "   " trims to "" and is rejected.
        if (TextUtils.isEmpty(titleText?.trim())) {
            Toast.makeText(
                activity,
                activity.getString(R.string.broadcasts_must_have_a_title),
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        val alertWidth = SaltIMApplication.getAlertDialogTheme()
        // v is assumed non-null for the cancel label, while the other strings come from the
        // activity.
        val publishDialog = AlertDialog.Builder(activity, alertWidth)
            .setTitle(activity.getString(R.string.publish_changes))
            .setMessage(activity.getString(R.string.publish_changes_message))
            .setPositiveButton(
                activity.getString(R.string.publish),
                BroadcastPostConfirmListener(activity)
            )
            .setNegativeButton(
                v!!.context.getString(R.string.cancel),
                IndexedDismissListener(1)
            )
            .create()

        // The listener is set before show() so that it runs when the dialog appears and its
        // buttons exist.
        publishDialog.setOnShowListener(PositiveButtonColorListener(publishDialog, activity))
        publishDialog.show()
    }
}

/*
 * Toggles a details area: action 0 toggles the conference call info layout, and any other action
 * flips the broadcast post chooser between shown and gone.
 */
package app.ui.callbacks

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class CallDetailsClickListener (
    val activity: AppCompatActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> (activity as ConferenceCallActivity).toggleInfoLayout()
            else -> (activity as NewBroadcastPostActivity).let {
                // Only VISIBLE maps to GONE, so GONE and INVISIBLE both become VISIBLE.
                it.chooser.visibility = if (it.chooser.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
    }
}

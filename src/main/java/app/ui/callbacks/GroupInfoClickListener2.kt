/*
 * Click handler whose behavior depends on source: 0 opens the media feed for the group shown in
 * GroupInfoActivity, and any other value runs target as a callback that takes no arguments.
 */
package app.ui.callbacks

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.MediaFeedActivity

class GroupInfoClickListener2(
    val target: Any,
    val source: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (source) {
            0 -> {
                val groupInfoActivity = target as GroupInfoActivity
                // The group must already be loaded, because a null group throws before the intent
                // is built.
                val jid: String = groupInfoActivity.group!!.jid
                groupInfoActivity.startActivity(
                    Intent(
                        groupInfoActivity,
                        MediaFeedActivity::class.java
                    ).putExtra("extra_jid", jid)
                )
            }
            else -> {
                // At runtime the cast checks only that target is a function of no arguments, so
                // any other object throws ClassCastException.
                @Suppress("UNCHECKED_CAST")
                (target as () -> Unit).invoke()
            }
        }
    }
}

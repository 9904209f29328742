/*
 * Runs one of three deferred updates picked by actionId. It refreshes group online status,
 * smooth-scrolls the contact-info media feed to its stored position, or applies bottom-navigation
 * styling on the main screen.
 */
package app.conversation.listeners

import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.main.MainActivity
import app.audio2.BottomNavUtils

class ActionRunnable(val activity: BaseActivity, val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                activity as GroupConversationActivity
                activity.updateOnlineStatus2()
            }
            1 -> {
                activity as ContactInfoActivity
                activity.mediaFeedRecycler.smoothScrollToPosition(activity.mediaFeedPosition)
            }
            else -> {
                activity as MainActivity
                BottomNavUtils.apply(activity.applicationContext, activity.bottomNavBar)
            }
        }
    }
}

package app.audio2

import android.app.Activity
import android.content.Context
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.MessageDao
import com.google.android.material.bottomnavigation.BottomNavigationView
import calls.events.actions.ConferenceCreateRequest
import contacts.ContactEntry
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers the screens share: the unread badges of the main screen's bottom bar, the display form
 * of an edit's time, and starting calls and conferences.
 */
object BottomNavUtils {

    /**
     * Shows the number of unread messages on the messages tab and of unread posts on the
     * broadcasts tab; a tab with nothing unread has no badge.
     */
    @JvmStatic
    fun apply(context: Context, bottomNavBar: BottomNavigationView) {
        val unreadMessages = AppDatabase.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.Outgoing.eq(false))
            .where(MessageDao.Properties.Group_event.eq(false))
            .where(MessageDao.Properties.Read_time.isNull)
            .count()
        val unreadPosts = AppDatabase.getBroadcastMessageDao().queryBuilder()
            .where(BroadcastMessageDao.Properties.Outgoing.eq(false))
            .where(BroadcastMessageDao.Properties.ReadAt.isNull)
            .count()
        showBadge(bottomNavBar, R.id.tab_messages, unreadMessages)
        showBadge(bottomNavBar, R.id.tab_broadcasts, unreadPosts)
    }

    private fun showBadge(bar: BottomNavigationView, itemId: Int, count: Long) {
        // A tab that is not on the bar (broadcasts turned off) has no badge to show.
        if (bar.menu.findItem(itemId) == null) return
        if (count > 0) {
            bar.getOrCreateBadge(itemId).number = count.toInt()
        } else {
            bar.removeBadge(itemId)
        }
    }

    /** The time an edit was made, as it is shown next to the edited message ("14:05"). */
    @JvmStatic
    fun formatTimestamp(date: Date): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)

    /** A one-to-one voice or video call to the contact. */
    @JvmStatic
    fun startCall(activity: Activity, contact: Contact, isVideoCall: Boolean) {
        val callManager = SaltIMApplication.instance.getCallManager()
        if (callManager == null) {
            Timber.w("No call manager to start a call with")
            return
        }
        callManager.initCallForContact(contact, isVideoCall)
    }

    /**
     * A conference with the members: the conference manager creates the room (or joins the one
     * that has exactly these members) and shows the conference screen.
     */
    @JvmStatic
    fun launchConferenceCall(members: Collection<*>, activity: Activity) {
        Timber.i("Starting a conference with %d members from %s", members.size, activity.javaClass.simpleName)
        EventBus.getDefault().post(ConferenceCreateRequest(toNameJidPairs(members)))
    }

    /**
     * A call with the chosen participants, as a conference. False when there is nobody to call,
     * so the screen stays open.
     */
    @JvmStatic
    fun startGroupCall(participants: Collection<*>, activity: Activity): Boolean {
        if (participants.isEmpty()) return false
        launchConferenceCall(participants, activity)
        return true
    }

    /** (name, jid) of each member, whichever form the caller has them in. */
    private fun toNameJidPairs(members: Collection<*>): ArrayList<android.util.Pair<String, String>> {
        val pairs = ArrayList<android.util.Pair<String, String>>()
        for (member in members) {
            when (member) {
                is GroupMember -> pairs.add(android.util.Pair(member.displayName, member.jid))
                is Contact -> pairs.add(android.util.Pair(member.name, member.jid))
                is ContactEntry -> pairs.add(android.util.Pair(member.nickname ?: member.jid, member.jid))
                is android.util.Pair<*, *> -> pairs.add(android.util.Pair(member.first.toString(), member.second.toString()))
                is Pair<*, *> -> pairs.add(android.util.Pair(member.first.toString(), member.second.toString()))
                is String -> pairs.add(android.util.Pair(member, member))
            }
        }
        return pairs
    }
}

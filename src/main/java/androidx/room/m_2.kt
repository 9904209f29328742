/*
 * Leaves a group on the server and, only when that succeeds and the group is known locally,
 * mirrors the change in local storage. The group id arrives as the untyped target, and any kind
 * other than 0 and 1 runs the leave.
 */
package androidx.room

import calls.events.actions.GroupEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class m_2(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of Room (QueryInterceptorDatabase) and an ExoPlayer UI view, whose
            // internals no served version exposes; the libraries run their own, the app never builds these.
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            else -> {
                val groupJid = target as String
                val response = ApiUtils.apiLeaveGroup("", groupJid)
                if (response.isSuccessful) {
                    try {
                        // Reading the body can throw IOException, which the catch below logs; that
                        // failure also skips the local update, so the group stays marked as
                        // joined.
                        val responseBody = response.body!!
                        Timber.d("Successfully left group: $groupJid response: ${responseBody.string()}")
                        val group = SaltIMApplication.instance.groupRepository.getGroup(groupJid)
                        // A group missing from the local repository gets no update and no event.
                        if (group != null) {
                            group.setJoined(false)
                            group.setAdmin(false)
                            AppDatabase.getGroupDao().update(group)
                            SaltIMApplication.instance.messageRepository.onGroupLeft(group)
                            EventBus.getDefault().post(GroupEvent())
                        }
                    } catch (e: IOException) {
                        Timber.e(" Failed to handle leaveGroup response: $e")
                    }
                } else {
                    Timber.d("Failed to leave group: $groupJid. Code: ${response.code} message: ${response.message}")
                }
            }
        }
    }
}

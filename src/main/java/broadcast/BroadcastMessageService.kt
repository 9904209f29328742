/*
 * Maps stored broadcast messages to alert data and counts unread incoming posts. The type string
 * picks the alert status. The severity number picks both a display name and an icon, and the icon
 * is derived from the name so the two always agree.
 */
package broadcast

import app.xmpp.support.AlertContent
import app.xmpp.support.AlertData
import com.cascade.secure.R
import com.fenvotor.saltim.db.BroadcastMessage
import coroutines.MainScope
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DaoSession
import preferences.PreferenceService
import java.util.Locale

class BroadcastMessageService(
    val preferenceService: PreferenceService,
    val appIOScope: MainScope,
    val database: DaoSession,
) {

    companion object {

        fun BroadcastMessage.toAlertData(): AlertData {
            // Type is matched ignoring case, so "UPDATE" and "Update" both count. Any type that is
            // neither update nor cancel falls to the Alert branch.
            val isUpdate = type.equals("update", ignoreCase = true)
            val isCancel = type.equals("cancel", ignoreCase = true)

            val currentContent = when {
                isUpdate -> AlertContent(
                    headline = headline,
                    event = sender_name,
                    description = description,
                    severity = severity.toInt().severityName(),
                    status = "Update",
                    shortId = sender,
                )

                // A cancel carries no content of its own, so every text field is blank and only
                // the status and the trailing cancel flag matter.
                isCancel -> AlertContent(
                    headline = "",
                    event = "",
                    description = "",
                    severity = "",
                    status = "Cancel",
                    shortId = "",
                )

                else -> AlertContent(
                    headline = headline,
                    event = sender_name ,
                    description = description,
                    severity = severity.toInt().severityName(),
                    status = "Alert",
                    shortId = sender,
                )
            }

            // The last argument is passed by position and is the cancel flag.
            return AlertData(currentContent,
                sender = sender,
                correlationId = correlationId,
                groupJid = groupJid,
                isCancel
            )
        }

        fun Int.severityName(): String {
        // Unknown numbers fall back to the lowest level, so 7 or -1 gives ANNOUNCEMENT, just like
        // 0.
        return when (this) {
            0 -> "ANNOUNCEMENT"
            1 -> "WARNING"
            2 -> "ALERT"
            else -> "ANNOUNCEMENT"
        }
    }

        fun Int.severityIconRes(): Int {
            // Goes through severityName, so 2 gives ALERT and ic_alert, while any unmapped number
            // ends at the info icon.
            return when (this.severityName().uppercase(Locale.getDefault())) {
                "WARNING" -> R.drawable.ic_warning
                "ALERT" -> R.drawable.ic_alert
                else -> R.drawable.ic_severity_info // ANNOUNCEMENT / default
            }
        }

    }

    /** Incoming posts that are not read yet. */
    fun countUnread(): Long = database.broadcastMessageDao.queryBuilder()
        .where(BroadcastMessageDao.Properties.Outgoing.eq(false))
        .where(BroadcastMessageDao.Properties.ReadAt.isNull)
        .count()
}

/*
 * Runs one of two jobs chosen by kind over an untyped target. One job counts down a
 * CountDownLatch. The other cleans up a MessageRepository: a raw SQL query collects every group
 * jid that has messages, then each group's messages are loaded through the DAO query builder.
 * Messages whose group the group store no longer returns are deleted, and a ChannelUpdatedEvent is
 * posted for each group that lost any. All database work happens synchronously on whatever thread
 * calls run.
 */
package androidx.profileinstaller

import android.content.Context
import android.database.Cursor
import com.fenvotor.saltim.db.DaoProvider
import com.fenvotor.saltim.db.MessageDao
import org.greenrobot.eventbus.EventBus
import calls.events.actions.ChannelUpdatedEvent
import java.util.concurrent.CountDownLatch
import app.attachments2.MessageRepository
import timber.log.Timber

class g_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        // Any kind other than 0 or 1, such as 2 or -1, takes the latch branch.
        when (kind) {
            // Kind 0 was a lambda of the library's ProfileInstallerInitializer (an R8 member no served version exposes).
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            1 -> {
                // Deletes group messages whose group no longer exists
                val repository = target as MessageRepository
                Timber.d("Cleaning up old group messages.")
                // A LinkedHashMap keeps the query's order, newest group first. Only its keys are
                // read below.
                val latestByGroup = LinkedHashMap<String, Long>()
                // GROUP BY yields one row per non-null GROUP_JID. For example, three messages in
                // g1 and one in g2 give two rows.
                val cursor: Cursor = DaoProvider.getDaoSession().database
                    .rawQuery(
                        "SELECT GROUP_JID, MAX(CREATED_TIME) FROM 'MESSAGE' WHERE GROUP_JID IS NOT NULL GROUP BY GROUP_JID ORDER BY MAX(CREATED_TIME) DESC",
                        null
                    )
                while (cursor.moveToNext()) {
                    val groupJid = cursor.getString(0)
                    val createdTime = java.lang.Long.valueOf(cursor.getString(1))
                    latestByGroup[groupJid] = createdTime
                }
                // The cursor is closed before the per-group DAO queries start.
                cursor.close()
                for ((groupJid, _) in latestByGroup) {
                    val messageDao = repository.messageDao
                    val builder = messageDao.queryBuilder()
                    val condition = MessageDao.Properties.Group_jid.eq(groupJid)
                    builder.where(condition)
                    val messages = builder.list()
                    if (messages != null && messages.isNotEmpty()) {
                        var deletedAny = false
                        for (message in messages) {
                            // Each message is checked through its own group_jid. That matches the
                            // where clause, so every message in the list gets the same lookup
                            // result.
                            if (repository.groupStore.getGroup(message.group_jid) == null) {
                                messageDao.delete(message)
                                Timber.v("Deleted leftover message from incomplete group deletion")
                                deletedAny = true
                            }
                        }
                        // One event is posted per affected group, not per deleted message, so two
                        // stale groups post two events.
                        if (deletedAny) {
                            EventBus.getDefault().post(ChannelUpdatedEvent())
                        }
                    }
                }
                Timber.d("Cleanup complete.")
            }
            else -> (target as CountDownLatch).countDown()
        }
    }
}

package broadcast

import app.groupsync.GroupChatNetworkUtils
import com.fenvotor.saltim.db.BroadcastMessageDao

internal fun BroadcastMessageService.sendLatestUnsentBroadcastCoroutine() {
    // Sends the newest outgoing broadcast that has not gone out yet; that send flushes the next
    // one when it succeeds. No other service state is touched.
    val unsent = database.broadcastMessageDao.queryBuilder()
        .where(BroadcastMessageDao.Properties.Outgoing.eq(true), BroadcastMessageDao.Properties.SentAt.isNull)
        .orderDesc(BroadcastMessageDao.Properties.CreatedAt)
        .limit(1)
        .unique() ?: return
    GroupChatNetworkUtils.sendBroadcast(unsent, true, true)
}

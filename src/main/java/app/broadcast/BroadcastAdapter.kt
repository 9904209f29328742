package app.broadcast

import android.content.Context
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.GroupDao

/**
 * The broadcast channels list: the conversations list over the groups that are channels, in name
 * order.
 */
class BroadcastAdapter(context: Context) : ConversationListAdapter(context) {

    /** Reads the channels again; a filter is cleared. */
    fun refresh() {
        val channels = AppDatabase.getGroupDao().queryBuilder()
            .where(GroupDao.Properties.Broadcast.eq(true))
            .orderAsc(GroupDao.Properties.Name)
            .list()
        summaries = channels.associate { it.jid to null }
        keys = ArrayList(summaries.keys)
    }
}

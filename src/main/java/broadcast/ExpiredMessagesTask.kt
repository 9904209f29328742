package broadcast

import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DaoProvider
import timber.log.Timber

/**
 * Deletes the broadcast messages that were cancelled (type "cancel"), so the screens never show them; one
 * whose burn is still being sent ("to_burn") stays until it has gone.
 */
class ExpiredMessagesTask : Runnable {

    override fun run() {
        val dao = DaoProvider.getBroadcastMessageDao()
        val expired = dao.queryBuilder()
            .whereOr(BroadcastMessageDao.Properties.State.isNull, BroadcastMessageDao.Properties.State.notEq("to_burn"))
            .list()
            .filter { it.type.equals("cancel", ignoreCase = true) }
        if (expired.isNotEmpty()) {
            Timber.i("[UTIL] deleting %d cancelled broadcast messages", expired.size)
            dao.deleteInTx(expired)
        }
    }
}

package rooms

import calls.events.actions.ContactInfo
import com.fenvotor.saltim.db.GroupDao
import javax.inject.Inject

/**
 * The rooms a conference can be held in: the groups this user is a member of.
 */
class RoomRepository @Inject constructor(
    private val groupDao: GroupDao
) {

    /** The joined, active, non-broadcast groups, by name, as (jid, name). */
    fun getRooms(): ArrayList<ContactInfo> {
        val groups = groupDao.queryBuilder()
            .where(GroupDao.Properties.Joined.eq(true))
            .where(GroupDao.Properties.Broadcast.eq(false))
            .orderAsc(GroupDao.Properties.Name)
            .list()
            .filter { it.disbanded != true && it.removed != true }
        return ArrayList(groups.map { ContactInfo(it.jid, it.name ?: it.jid) })
    }
}

package repositories

import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import java.util.Date
import javax.inject.Inject

/**
 * The stored groups and broadcast channels. A group is found by its jid or by the local part of
 * it.
 */
class GroupRepository @Inject constructor(
    val dao: GroupDao
) {

    fun getGroup(jid: String?): Group2? {
        if (jid == null) return null
        dao.queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).limit(1).unique()?.let { return it }
        if (jid.contains('@')) return null
        return dao.queryBuilder()
            .where(GroupDao.Properties.Jid.like("$jid@%"))
            .list()
            .firstOrNull { it.jid.substringBefore('@') == jid }
    }

    /** The stored jid of the group that jid (full or local part) names, or null. */
    fun groupJidFor(jid: String?): String? = getGroup(jid)?.jid

    fun getGroups(): List<Group2> = dao.queryBuilder().orderAsc(GroupDao.Properties.Name).list()

    /** Stores a new group and returns its row id. */
    fun insertGroup(group: Group2): Long = dao.insert(group)

    fun insertGroups(vararg groups: Group2) = dao.insertInTx(*groups)

    /** Gives a creation date to groups that lack one and moves dates in the future back to now. */
    fun sanitizeJoiningDates() {
        val now = Date()
        val changed = getGroups().filter { it.created_at == null || it.created_at.after(now) }
        changed.forEach { it.created_at = now }
        dao.updateInTx(changed)
    }
}

package repositories

import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.RosterCircleDao
import javax.inject.Inject

/**
 * The stored roster circles.
 */
class RosterCircleRepository @Inject constructor(
    val dao: RosterCircleDao
) {

    /** The circles jid is a member of, by name. */
    fun getCirclesForJid(jid: String?): List<Circle> {
        if (jid == null) return emptyList()
        // The members are a JSON array; LIKE narrows the rows, the list check decides.
        return dao.queryBuilder()
            .where(RosterCircleDao.Properties.Members.like("%$jid%"))
            .orderAsc(RosterCircleDao.Properties.Name)
            .list()
            .filter { it.members?.contains(jid) == true }
    }
}

package repositories

import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.GroupMemberDao
import javax.inject.Inject

/**
 * The stored members of groups, by group jid.
 */
class GroupMemberRepository @Inject constructor(
    val dao: GroupMemberDao
) {

    /** The members of the group, by nickname then jid. */
    fun getMembers(groupJid: String?): MutableList<GroupMember> =
        if (groupJid == null) ArrayList() else dao.queryBuilder()
            .where(GroupMemberDao.Properties.Group_jid.eq(groupJid))
            .orderAsc(GroupMemberDao.Properties.Nickname, GroupMemberDao.Properties.Jid)
            .list()

    fun findMember(groupJid: String?, jid: String?): GroupMember? =
        if (groupJid == null || jid == null) null else dao.queryBuilder()
            .where(GroupMemberDao.Properties.Group_jid.eq(groupJid))
            .where(GroupMemberDao.Properties.Jid.eq(jid))
            .limit(1)
            .unique()

    fun insertMember(member: GroupMember): Long = dao.insert(member)

    /** Deletes the member jid of the group; false when there was none. */
    fun deleteMember(groupJid: String?, jid: String?): Boolean {
        val members = if (groupJid == null || jid == null) emptyList() else dao.queryBuilder()
            .where(GroupMemberDao.Properties.Group_jid.eq(groupJid))
            .where(GroupMemberDao.Properties.Jid.eq(jid))
            .list()
        dao.deleteInTx(members)
        return members.isNotEmpty()
    }
}

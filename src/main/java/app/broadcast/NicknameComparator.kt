/*
 * Orders group members by nickname, or by jid when the nickname is null or empty, using natural
 * string order.
 */
package app.broadcast

import com.fenvotor.saltim.db.GroupMember

class NicknameComparator<T> : Comparator<GroupMember> {

    override fun compare(o1: GroupMember, o2: GroupMember): Int {
        val s1 = if (o1.nickname.isNullOrEmpty()) o1.jid else o1.nickname
        val s2 = if (o2.nickname.isNullOrEmpty()) o2.jid else o2.nickname

        return compareValues(s1, s2)
    }
}

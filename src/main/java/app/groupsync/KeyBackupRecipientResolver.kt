package app.groupsync

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import repositories.GroupMemberRepository
import repositories.GroupRepository
import timber.log.Timber

/**
 * Class to resolve the jid(s) of all devices that participate in a group or a single chat
 */
class KeyBackupRecipientResolver(val groupRepository: GroupRepository, val groupMemberRepository: GroupMemberRepository) {
    /**
     * Determines the recipient either to a single contact or an all devices of a group.
     * @param recipientJid can be the jid of a chat partner or of a group
     *
     * @return a set containing all device jids (without your own jid) that must participate in a
     * key backup payload
     */
    fun getRecipients(recipientJid: String): HashSet<String> {
        // The group is looked up twice. If either lookup is null, recipientJid is used as a single
        // recipient, even when it is a group jid with no local row.
        Timber.i("SA-KB -> getRecipientrs for jid: $recipientJid")
        val recipientJids: HashSet<String> = HashSet()
        val groupRepository: GroupRepository = this.groupRepository
        val groupMemberRepository: GroupMemberRepository = this.groupMemberRepository
        var groupJid =
            if (groupRepository.getGroup(recipientJid) != null) recipientJid // is group jid
            else null
        val group: Group2? = groupRepository.getGroup(recipientJid)
        if (groupJid == null || group == null) {
            // single jid (OR use the group jid as single recipient)
            recipientJids.add(recipientJid)

            val sb: StringBuilder = StringBuilder("SA-KB -> getRecipients returning: ")
            for (jid in recipientJids) {
                sb.append(jid)
            }

            Timber.i(sb.toString())
            return recipientJids
        }
        if (groupJid != null) {
            // group jid
            val groupMembers: Set<GroupMember> = groupMemberRepository.getMembers(group.getJid()).toSet()
            // Members with hasLeft true are skipped and the local user's own address is never
            // added, so the result excludes the sender.
            for (groupMember in groupMembers) {
                if (groupMember.hasLeft == true) //skip if hasLeft property is true
                    continue
                if (groupMember.getJid() == SaltIMApplication.AppHelper.getXmppAddress()) {
                    if (!groupMembers.isEmpty()) {
                        for (m in groupMembers) {
                            m.getJid()
                        }
                    }
                } else {
                    recipientJids.add(groupMember.getJid())
                }
            }
        }

        // Jids are appended with no separator, so the log shows them run together.
        val sb: StringBuilder = StringBuilder("SA-KB -> getRecipients returning: ")
        for (jid in recipientJids) {
            sb.append(jid)
        }

        Timber.i(sb.toString())
        return recipientJids
    }

    companion object {
        /**
         * True for a "gchat" prefix or any jid without "@": "gchat1@host" and "abc" are true,
         * "alice@host" is false.
         */
        @JvmStatic
        fun isGroupJid(jid: String): Boolean {
            //TODO: improve
            return jid.startsWith("gchat") || !jid.contains("@")
        }
    }
}

/*
 * Refreshes one group from the server, then acts on an action code that names a group change. It
 * fetches the group by groupJid and parses the body into a Group2. For a non-null result it
 * branches on action to store the group or drop members, post a notice into the group's chat,
 * raise a joined-group notification where it applies, and post an EventBus event. A failed
 * request, an unreadable body or a null parse ends the task with at most a log line. Each notice
 * is worded by comparing byJid with this device's own XMPP address.
 */
package app.groupsync

import calls.events.actions.GroupCreatedEvent
import calls.events.actions.GroupEvent
import calls.events.actions.GroupEvent2
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import java.io.IOException
import app.groupsync.GroupChatNetworkUtils.GroupSync
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * contactsCsv is read only by CREATE and LEFT. changedMembers is read only by ADD_MEMBERS and
 * REMOVE_MEMBERS; it is keyed by member jid, and ADD_MEMBERS shows its values as names.
 */
class GroupEventTask(private val groupJid: String,
                     private val action: String,
                     private val byJid: String,
                     private val contactsCsv: String?,
                     private val changedMembers: HashMap<String, String>?) : Runnable {

    override fun run() {
        val response = ApiUtils.apiCreateOrUpdateSingleGroup(groupJid)
        if (!response.isSuccessful) {
            Timber.d("Failed to get group info for id: ".plus(groupJid))
            // The response is closed here because its body is never read on this path.
            response.close()
            return
        }

        val body: String
            try {
                body = response.body!!.string()
            } catch (ioe: IOException) {
                Timber.e(ioe)
                return
            }
        val group: Group2? = GroupChatNetworkUtils.jsonMapper.fromJson(body, Group2::class.java)

        // When group is null no branch runs, so even an unknown action does not throw.
        if (group != null) {
            when (action) {
                "CREATE" -> {
                    GroupSync.persistGroup(group)

                    // The joined-group notification is raised only when group.admin is false.
                    if (!group.admin) {
                        NotificationHelper.notifyJoinedGroup(SaltIMApplication.instance.applicationContext, group)
                    }

                    // When byJid is this device's address, the creator is shown with the "you"
                    // string; otherwise contactsCsv fills that slot.
                    if (byJid == SaltIMApplication.AppHelper.getXmppAddress()) {
                        SaltIMApplication.instance.messageRepository.postNotice(group,
                                SaltIMApplication.instance.applicationContext.getString(R.string.icn_group_created, SaltIMApplication.instance.applicationContext.getString(R.string.you), group.name))
                    } else {
                        SaltIMApplication.instance.messageRepository.postNotice(group, SaltIMApplication.instance.applicationContext.getString(R.string.icn_group_created, contactsCsv, group.name))
                    }

                    EventBus.getDefault().post(GroupCreatedEvent())
                    return
                }
                "ADD_MEMBERS" -> {
                    GroupSync.persistGroup(group)
                    var csvBuilder = StringBuilder()
                    // persistGroup has already run above, so the group stays stored even when this
                    // early return skips every notice.
                    if (changedMembers == null) {
                        Timber.e("No changed members to add to ADDED ICN. Cannot continue")
                        return
                    }

                    // The set removes duplicate names, so two members shown with the same name
                    // appear once, and the set's iteration order decides the order in the notice.
                    val result = HashSet<String>()
                    changedMembers.entries.forEach {
                        if (it.key == SaltIMApplication.AppHelper.getXmppAddress()) {
                            result.add(SaltIMApplication.instance.applicationContext.getString(R.string.you))
                        } else {
                            result.add(it.value)
                        }
                    }

                    val itemsAddedArray = java.util.ArrayList(result)
                    // Joins the names as "a, b and c": each name is followed by ", " except the
                    // second-to-last, which is followed by " and ". For ["A","B","C"] the builder
                    // holds "A, B and C, ", and dropping the last two characters gives "A, B and
                    // C"; for two names the result is "A and B".
                    if (itemsAddedArray.size > 1) {
                        for (i in 0 until itemsAddedArray.size) {
                            csvBuilder.append(itemsAddedArray[i])
                            if (i == itemsAddedArray.size - 2) {
                                csvBuilder.append(" and ")
                            } else {
                                csvBuilder.append(", ")
                            }
                        }
                        csvBuilder = StringBuilder(csvBuilder.substring(0, csvBuilder.length - 2).trim { it <= ' ' })
                    } else if (itemsAddedArray.size > 0) {
                        csvBuilder = StringBuilder(itemsAddedArray[0])
                    }

                    if (byJid == SaltIMApplication.AppHelper.getXmppAddress()) {
                        val messageRepository = SaltIMApplication.instance.messageRepository
                        val addedCsv = csvBuilder.toString()
                        // addedCsv is empty only when changedMembers has no entries or every name
                        // in it is empty.
                        if (addedCsv.isEmpty()) {
                            Timber.w("Could not add added ICN as contactsCSV is null or empty")
                        } else {
                            // The "you_added" text and the names are joined with no separator
                            // added here.
                            messageRepository.postNotice(group,
                                    SaltIMApplication.instance.applicationContext.getString(R.string.you_added) + addedCsv)
                        }
                    } else {
                        val messageRepository = SaltIMApplication.instance.messageRepository
                        val addedCsv = csvBuilder.toString()
                        if (addedCsv.isNotEmpty()) {
                            messageRepository.postNotice(group,
                                    SaltIMApplication.instance.getString(R.string.icn_contacts_joined,
                                            addedCsv, group.name.trim { it <= ' ' }))
                        } else {
                            Timber.w("Could not add membersJoined ICN as contactsCSV is null or empty")
                        }
                    }

                    // Only the map's keys are checked, so this notification fires when this
                    // device's own address is among the added members.
                    if (changedMembers.containsKey(SaltIMApplication.AppHelper.getXmppAddress())) {
                        NotificationHelper.notifyJoinedGroup(SaltIMApplication.instance.applicationContext, group)
                    }

                    return
                }
                "REMOVE_MEMBERS" -> {
                    // This branch does not call persistGroup. It deletes each listed member from
                    // the group's stored members instead.
                    val removedCsv = StringBuilder()
                    var i = 0
                    //Delete from local DB
                    for ((memberJid) in changedMembers!!) {
                        val removedName = Contact.getSenderName(SaltIMApplication.instance.applicationContext, group, memberJid)
                        val success = SaltIMApplication.instance.groupMemberRepository.deleteMember(group.jid, memberJid)
                        Timber.v("Attempted delete of: ".plus(memberJid) + ". Success?: " + success)

                        // Names are joined by a bare comma with none after the last, so removing A
                        // and B gives "A,B".
                        if (i == changedMembers.size - 1) {
                            removedCsv.append(removedName)
                        } else {
                            removedCsv.append(removedName).append(",")
                        }
                        i++
                    }

                    //Add group update ICNs
                    if (byJid == SaltIMApplication.AppHelper.getXmppAddress()) {
                        SaltIMApplication.instance.messageRepository.postNotice(group,
                                SaltIMApplication.instance.applicationContext.getString(R.string.icn_you_removed, removedCsv.toString()))
                    } else {
                        val messageRepository = SaltIMApplication.instance.messageRepository
                        val removedStr = removedCsv.toString()
                        Timber.v("Adding members removed ICN for: ".plus(removedStr))
                        if (!removedStr.isEmpty()) {
                            // A comma in the joined text picks the plural string, so a single
                            // removed member uses icn_member_removed.
                            val stringId = if (removedStr.contains(",")) R.string.icn_members_removed else R.string.icn_member_removed
                            messageRepository.postNotice(group,
                                    SaltIMApplication.instance.applicationContext.getString(stringId, removedStr))
                        } else {
                            Timber.w("Could not add membersRemoved ICN as contactsCSV is null or empty")
                        }
                    }

                    //Finally send a group update
                    EventBus.getDefault().post(GroupEvent2(group))
                    return
                }
                "LEFT" -> {
                    GroupSync.persistGroup(group)
                    val messageRepository = SaltIMApplication.instance.messageRepository
                    if (contactsCsv.isNullOrEmpty()) {
                        Timber.w("Could not add membersLeft ICN as contactsCSV is null or empty")
                    } else {
                        messageRepository.postNotice(group,
                                SaltIMApplication.instance.applicationContext.getString(R.string.icn_members_left, contactsCsv))
                    }

                    // LEFT posts a GroupEvent with no group attached, while REMOVE_MEMBERS and
                    // RENAME pass the group in a GroupEvent2.
                    val event = GroupEvent()
                    EventBus.getDefault().post(event)
                    return
                }
                "RENAME" -> {
                    // RENAME only posts the fetched group and does not store it.
                    val event = GroupEvent2(group)
                    EventBus.getDefault().post(event)
                    return
                }
                "DISBAND" -> {
                    // DISBAND does nothing beyond the fetch above.
                    return
                }
                else -> {
                    // Any other action code throws, and the exception propagates out of run().
                    throw IllegalStateException("Invalid action: ".plus(action))
                }
            }
        }
    }
}

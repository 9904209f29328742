/*
 * Keeps the local group tables in step with the server's group list and sends group requests:
 * admin changes, disband, leave and broadcasts. Server JSON is parsed with Gson into Group2
 * objects. Each group is reduced by normalizeDbGroup to a comparable JSON shape and written
 * through persistGroup only when it is new or differs, while joined groups the server no longer
 * lists are marked disbanded. Network work leaves the caller's thread: each async method starts a
 * HandlerThread, posts one task and calls quitSafely, so that thread ends after the task. Shared
 * state lives in the companion: the singleton, the Gson mapper and latestJid, which persistGroup
 * consumes to open one newly created group.
 */
package app.groupsync

import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import app.ui.tasks.DispatchRunnable
import app.xmpp.support.LocalUserIdentity
import broadcast.BroadcastMessageService.Companion.toAlertData
import broadcast.BroadcastTask
import calls.events.actions.ConversationEvent
import calls.events.actions.GroupEvent
import calls.events.actions.ListEvent as GroupAdminsUpdateFailedEvent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.GroupDao
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.olm.JsonUtil
import java.io.IOException
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Entry point for group networking; most of the logic sits in the nested GroupSync object and the
 * companion, and one instance is shared through GroupSync.instance.
 */
class GroupChatNetworkUtils {
    /**
     * The lock covers only creating the thread and posting the task; GroupEventTask runs later on
     * its own thread with the arguments passed unchanged.
     */
    @Synchronized
    fun createOrUpdateSingleGroup(
        groupJid: String,
        description: String,
        subject: String,
        members: String?,
        attributes: HashMap<String, String>?
    ) {
        val handlerThread = HandlerThread("create-or_update-single-group")
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        handler.post(GroupEventTask(groupJid, description, subject, members, attributes))
        // quitSafely still delivers the task already queued, so the task runs and the thread then
        // ends; nothing posted to this handler afterwards would run.
        handlerThread.quitSafely()
    }

    /**
     * Sets or clears the admin flag of every listed peer in one request; add picks the same value
     * for all of them.
     */
    fun addAdmins(groupJid: String?, peers: ArrayList<String>, add: Boolean) {
        // Example: peers a and b with add false give
        // {"members":[{"jid":"a","admin":0},{"jid":"b","admin":0}]}.
        val payload = JSONObject()
        try {
            val adminsArray = JSONArray()
            for (peerJid in peers) {
                val adminObject = JSONObject()
                adminObject.put("jid", peerJid)
                adminObject.put("admin", if (add) 1 else 0)
                adminsArray.put(adminObject)
            }
            payload.put("members", adminsArray)
        } catch (e: JSONException) {
            // A JSON failure returns before any thread is started, so no request is sent.
            Timber.e(e)
            return
        }
        val handlerThread = HandlerThread("add-admins")
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        handler.post {
            // Success reloads the group from the server; failure tells the group screen.
            val response = ApiUtils.apiAddGroupAdmins(groupJid!!, payload.toString())
            if (response.isSuccessful) {
                changeGroupMembers(groupJid)
            } else {
                Timber.e("Failed to change group admins: ${response.code}: ${response.message}")
                EventBus.getDefault().post(GroupAdminsUpdateFailedEvent(groupJid, peers))
            }
            // Closed on both paths, after the status has been read.
            response.close()
        }
        handlerThread.quitSafely()
    }

    object GroupSync {
        @JvmStatic
        val instance: GroupChatNetworkUtils
            get() {
                // Creates the shared instance on the first read and returns the same stored object
                // after that.
                if (GroupChatNetworkUtils.Companion.instance == null) {
                    GroupChatNetworkUtils.Companion.instance = GroupChatNetworkUtils()
                }
                return GroupChatNetworkUtils.Companion.instance as GroupChatNetworkUtils
            }

        @JvmStatic
        fun persistSingleGroup(group: Group2, eTag: String?) {
            // Only this one group is looked up, so unlike syncGroups no other stored group is
            // compared or marked disbanded.
            val existingDbGroup = SaltIMApplication.instance.groupRepository.getGroup(group.jid)
            if (existingDbGroup != null) {
                // check if Json-Object is equal to existing group in DB
                if (!JsonUtil.areEqual(normalizeDbGroup(existingDbGroup), normalizeDbGroup(group))) {
                    Timber.v("JSON-Objects are not equal, persisting changes for group: %s", group.name)
                    persistGroup(group)
                } else {
                    Timber.v("JSON-Objects are equal, nothing to persist")
                }
            } else {
                // group does not exist in DB
                Timber.v("JSON-Objects persistGroupFromServer")
                persistGroup(group)
            }
            // if eTag was present in header of the group webservice
            if (eTag != null) {
                // The eTag is saved whether or not the group was written.
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
                defaultSharedPreferences.edit().putString("groups_etag", eTag).apply()
            }
        }

        @JvmStatic
        fun normalizeDbGroup(group: Group2): JSONObject? {
            var groupDbJSONObject: JSONObject? = null
            try {
                val memberArrayDb = JSONArray()
                // The group's own members: the stored ones for a stored group, the listed ones for a server group.
                for (member in group.members) {
                    val jsonMemberObjectDb = JSONObject()
                    jsonMemberObjectDb.put("jid", member.jid)
                    jsonMemberObjectDb.put("name", member.nickname)
                    jsonMemberObjectDb.put("admin", member.admin)
                    jsonMemberObjectDb.put("image", member.image)
                    memberArrayDb.put(jsonMemberObjectDb)
                }
                groupDbJSONObject = JSONObject()
                groupDbJSONObject.put("id", group.jid)
                groupDbJSONObject.put("admin", group.admin)
                groupDbJSONObject.put("name", group.name)
                groupDbJSONObject.put("image", group.image)
                groupDbJSONObject.put("members", memberArrayDb)
            } catch (e: JSONException) {
                // A failure while members are built returns null; a failure after the object
                // exists returns what was filled in so far.
                Timber.e("Failed to normalizeDbGroup: $e")
            }
            return groupDbJSONObject
        }

        @JvmStatic
        fun syncGroups(responseBody: String?, eTag: String?) {
            // A null body returns before anything is loaded or the stored eTag is changed.
            if (responseBody == null) {
                Timber.w("Response string from list groups was null. Cannot continue with group sync")
                return
            }
            // Both maps are keyed by jid, so they can be checked in either direction in the two
            // passes below.
            val allGroupsDbList = AppDatabase.getGroupDao().loadAll()
            val groupDbMap = HashMap<String, JSONObject?>()
            for (group in allGroupsDbList) {
                groupDbMap[group.jid] = normalizeDbGroup(group)
            }
            // Gson fills only the @Expose fields of each Group2, and these same objects are later
            // compared and persisted.
            val noneFilteredGroups = jsonMapper.fromJson(responseBody, Array<Group2>::class.java)
            val groupServerMap = HashMap<String, JSONObject?>()
            for (group in noneFilteredGroups) {
                groupServerMap[group.jid] = normalizeDbGroup(group)
            }


            // ADDED/CHANGED GROUPS:
            // sync changed or added groups to local database
            for (group in noneFilteredGroups) {
                // groupServerMap was filled from this same list, so its check always passes and
                // the real choice is whether the jid is stored. groupDbMap is not updated as
                // groups are persisted, so a jid the server lists twice is handled twice.
                if (groupServerMap.containsKey(group.jid) && groupDbMap.containsKey(group.jid)) {
                    // check if Json-Objects of the groups are equal
                    if (!JsonUtil.areEqual(groupDbMap[group.jid], groupServerMap[group.jid])) {
                        Timber.v("JSON-Objects are not equal, persisting changes for group: " + group.name)
                        persistGroup(group)
                    } else {
                        Timber.v("JSON-Objects are equal, nothing to persist")
                    }
                } else if (!groupDbMap.containsKey(group.jid)) {
                    // group does not exist in db
                    persistGroup(group)
                }
            }

            // DELETED GROUPS
            // mark joined groups that are no longer present on the server as disbanded
            for (dbGroup in allGroupsDbList) {
                // Example: stored A, B and C are all joined and the server returns B and D. B is
                // compared, D is inserted, and A and C are marked disbanded and passed to
                // onGroupLeft. Broadcast, removed or already disbanded groups are never touched
                // here, even when the server omits them.
                if (dbGroup.joined
                    && !dbGroup.disbanded
                    && !dbGroup.broadcast
                    && !dbGroup.removed
                    && !groupServerMap.containsKey(dbGroup.jid)
                ) {
                    dbGroup.joined = false
                    dbGroup.disbanded = true
                    AppDatabase.getGroupDao().update(dbGroup)
                    SaltIMApplication.instance.messageRepository.onGroupLeft(dbGroup)
                }
            }

            // if eTag was present in header of the group webservice
            if (eTag != null) {
                // Written only after both passes finish; an exception earlier leaves the old eTag
                // in place.
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
                defaultSharedPreferences.edit().putString("groups_etag", eTag).apply()
            }
        }

        @JvmStatic
        fun persistGroup(group: Group2) {
            Timber.v("GCSYNC:Persisting group: %s", group.name)


            group.disbanded = false
            group.joined = true
            // disbanded implies group is also no longer joined.
            group.removed = false
            group.updated_at = Date()

            // check if group already exists
            val existingGroup = AppDatabase.getGroupDao().queryBuilder()
                .where(GroupDao.Properties.Jid.eq(group.jid)).unique()
            val newGroup: Boolean
            if (existingGroup != null) {
                // Muted is copied from the stored row so a re-sync keeps it; a new group keeps the
                // value it was parsed with.
                group.muted = existingGroup.muted
                newGroup = false
            } else {
                newGroup = true
            }

            // get admin name and jid
            if (group.admin) {
                group.creatorAlias = LocalUserIdentity.alias
                group.creatorJid = SaltIMApplication.AppHelper.getXmppAddress()
                Timber.d("Set you as admin with name: " + LocalUserIdentity.alias + " and jid: " + SaltIMApplication.AppHelper.getXmppAddress())
            } else {
                for (member in group.members) {
                    if (member.admin) {
                        group.creatorAlias =
                            if (member.nickname != null && member.nickname.length > 0) member.nickname else member.jid
                        group.creatorJid = member.jid
                    }
                }
            }

            // Persist group immediately, generating group id in the process
            group.id = AppDatabase.getGroupDao().insertOrReplace(group)
            val members = AppDatabase.getGroupMemberDao().queryBuilder()
                .where(GroupMemberDao.Properties.Group_jid.eq(group.jid)).list()
            if (members != null && members.isNotEmpty()) {
                // All stored members for this jid are deleted first, so members no longer listed
                // disappear and the rest come back with hasLeft false.
                AppDatabase.getGroupMemberDao().deleteInTx(members)
            }
            val newMembers: MutableList<GroupMember> = ArrayList()
            val membersMap = HashSet<String>()
            // Persist all members of the group if any
            for (member in group.members) {
                // TODO: when does duplicate jids happen?
                if (membersMap.contains(member.jid)) {
                    // The first entry for a jid wins; later duplicates are dropped before the
                    // insert.
                    continue
                }
                val updatedMember = GroupMember()
                updatedMember.group = group //create relationship so group id is associated with each member
                updatedMember.group_id = group.id.toLong()
                updatedMember.hasLeft = false
                updatedMember.admin = member.admin
                updatedMember.jid = member.jid
                updatedMember.nickname = member.nickname
                updatedMember.group_jid = group.jid
                updatedMember.image = member.image
                newMembers.add(updatedMember)
                membersMap.add(updatedMember.jid)
            }
            // Inserted in one transaction, after the group row exists.
            AppDatabase.getGroupMemberDao().insertOrReplaceInTx(newMembers)
            group.resetMembers()
            // Posted for every persisted group, after both the group and its members are stored.
            EventBus.getDefault().post(GroupEvent())
            Timber.v("isNewGroup: " + newGroup + " group JID: " + group.jid + " latestJid: " + latestJid)
            // open the conversation of a newly persisted group that matches the latest created group jid
            if (newGroup && (group.jid == latestJid)) {
                // Now show the group activity
                val applicationContext = SaltIMApplication.instance.applicationContext
                val `is` = GroupConversationActivity.newIntent(applicationContext, group.jid)
                `is`.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                applicationContext.startActivity(`is`)
                latestJid = null
            }
        }
    }

    /**
     * Fetches the full group list on an AsyncTask worker and hands the body and ETag to
     * syncGroups; responseBody keeps the last successful body.
     */
    class GroupListTask : AsyncTask<Void?, Void?, Void?>() {
        var responseBody: String? = null

        override fun doInBackground(vararg params: Void?): Void? {
            Thread.currentThread().name = "App-AT-GCSyncGroups"
            try {
                val response = ApiUtils.apiGroups()
                if (response.isSuccessful) {
                    // OkHttp's string() reads the body fully and closes it, so this path needs no
                    // explicit close.
                    responseBody = response.body!!.string()
                    // get eTag from header of the webservice
                    val matchEtag = response.headers["ETag"]
                    // A missing ETag still syncs; syncGroups then leaves the stored eTag
                    // unchanged.
                    if (matchEtag == null) {
                        Timber.d("No eTag found on roster server response. Continuing with roster update")
                    }
                    GroupSync.syncGroups(responseBody, matchEtag)
                } else {
                    // The code is read before closing. 304 is HTTP Not Modified and is logged as
                    // no change; both failure branches return without the count below.
                    val responseCode = response.code
                    response.close()
                    if (responseCode == 304) {
                        Timber.d("No groups changes")
                        return null
                    } else {
                        Timber.d("Failed to get groups list. Response code: " + responseCode)
                        return null
                    }
                }
            } catch (e: JSONException) {
                // Errors are logged and fall through to the count, so the task still ends
                // normally.
                Timber.e("Failed to list groups: $e")
            } catch (e: IOException) {
                Timber.e("Failed to list groups: $e")
            }

            // Counts groups that are not disbanded, for the log only.
            val allGroups = AppDatabase.getGroupDao().queryBuilder()
                .where(GroupDao.Properties.Disbanded.eq(false)).count()
            Timber.d("GROUPS:$allGroups")
            return null
        }

    }

    companion object {
        // only fields annotated with @Expose are serialized
        val jsonMapper: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        /**
         * Backing field for GroupSync.instance.
         */
        var instance: GroupChatNetworkUtils? = null
        /**
         * Read by persistGroup and cleared once that group's conversation has been opened.
         */
        var latestJid: String? = null

        @JvmStatic
        fun disbandGroupAsync(groupJid: String) {
            Timber.i("Requesting group disband: $groupJid")
            val handlerThread = HandlerThread("disband")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post(BroadcastTask(groupJid, 1))
            handlerThread.quitSafely()
        }

        @JvmStatic
        fun disbandGroupSync(groupJid: String) {
            Timber.i("Requesting group disband (sync): $groupJid")
            try {
                val response = ApiUtils.apiDisbandGroup("", groupJid)
                if (response.isSuccessful) {
                    Timber.d("Successfully disbanded group: $groupJid")
                    response.close()

                    var group: Group2? = SaltIMApplication.instance.groupRepository.getGroup(groupJid)
                    if (group != null) {
                        group.disbanded = true
                        group.joined = false
                        group.updated_at = Date()
                        AppDatabase.getGroupDao().update(group)
                        EventBus.getDefault().post(ConversationEvent(group))
                    }
                } else {
                    // string() also closes the failed response's body.
                    Timber.d("Failed to disband group: $groupJid message: " + response.body!!.string())
                }
            } catch (e: IOException) {
                // The IOException is logged and swallowed, so the method returns normally either
                // way.
                Timber.d("Failed to disband group with jid " + groupJid + " message: " + e)
            }
        }

        @JvmStatic
        fun changeGroupMembers(groupJid: String) {
            val changeMembersThread = HandlerThread("change-members")
            changeMembersThread.start()
            val changeMembersHandler = Handler(changeMembersThread.looper)
            changeMembersHandler.post(DispatchRunnable(groupJid, 2))
            changeMembersThread.quitSafely()
        }

        @JvmStatic
        fun leaveGroupAsync(groupJid: String) {
            Timber.i("Requesting group leave: $groupJid")
            val leaveHandlerThread = HandlerThread("leave-group")
            leaveHandlerThread.start()
            val leaveHandler = Handler(leaveHandlerThread.looper)
            leaveHandler.post(androidx.room.m_2(groupJid, 3))
            leaveHandlerThread.quitSafely()
        }

        @JvmStatic
        fun leaveGroupSync(groupJid: String) {
            Timber.i("Requesting group leave (sync): $groupJid")
            val response = ApiUtils.apiLeaveGroup("", groupJid)
            if (response.isSuccessful) {
                Timber.d("Successfully left group: $groupJid")
                val group: Group2? = SaltIMApplication.instance.groupRepository.getGroup(groupJid)
                if (group != null) {
                    group.joined = false
                    AppDatabase.getGroupDao().update(group)
                    SaltIMApplication.instance.messageRepository.onGroupLeft(group)
                    EventBus.getDefault().post(GroupEvent())
                }
            } else {
                Timber.d("Failed to leave group: $groupJid")
            }
            response.close()
        }


        /**
         * sendBroadcast
         */
        @JvmStatic
        fun sendBroadcast(message: BroadcastMessage, serverSend: Boolean, isOutgoing: Boolean) {
            // If the message has an attachment whose row cannot be loaded, the broadcast goes out
            // without the attachment element.
            var attachmentEx: AttachmentEx? = null
            if (message.hasAttachment()) {
                val attachment: Attachment? = AppDatabase.getAttachmentDao().load(message.attachment_id)
                if (attachment != null) {
                    attachmentEx = AttachmentEx(
                        message.groupJid,
                        attachment.key,
                        attachment.url,
                        attachment.mime,
                        attachment.size,
                        AttachmentUtils.bytesToBase64(attachment.getThumbnail_data()),
                        attachment.getDisplay_name())
                }
            }

            try {
                val broadcastObject = JSONObject()
                // The alert starts as the message's XML; any attachment element is appended after
                // it.
                var xmppMessageString = message.toAlertData().toXml()

                if (attachmentEx != null) {
                    // The attachment JSON is UTF-8 encoded and encrypted with the group's channel
                    // key before it is placed inside the CipherValue element.
                    val plain = attachmentEx.jsonString.toByteArray(Charsets.UTF_8)
                    val encrypted = ChannelKeyManager.encrypt(message.groupJid, plain)
                    xmppMessageString = xmppMessageString + "<attachment-ex xmlns=\"urn:xmpp:saltspace\"><EncryptedData><CipherData><CipherValue>" + encrypted + "</CipherValue></CipherData></EncryptedData></attachment-ex>"
                }
                broadcastObject.put("alert", xmppMessageString)
                val sendBroadcastThread = HandlerThread("send-broadcast")
                sendBroadcastThread.start()
                val sendBroadcastHandler = Handler(sendBroadcastThread.looper)
                // Both flags pass through unchanged; BroadcastSendTask makes the request on the
                // new thread.
                sendBroadcastHandler.post(BroadcastSendTask(message, broadcastObject, serverSend, isOutgoing))
                sendBroadcastThread.quitSafely()
            } catch (e: JSONException) {
                // After a JSONException no task is posted, so nothing is sent.
                Timber.e("Failed to create JSONObject to send broadcast: " + e.message)
            }
        }

        @JvmStatic
        fun sendBurnBroadcast(broadcastMessage: BroadcastMessage) {
            try {
                val broadcastObject = JSONObject()
                broadcastObject.put("alert", broadcastMessage.toAlertData().toXml())
                broadcastObject.put("id", broadcastMessage.getCorrelationId())
                val sendBroadcastThread = HandlerThread("send-broadcast-burn")
                sendBroadcastThread.start()
                val sendBroadcastHandler = Handler(sendBroadcastThread.looper)
                sendBroadcastHandler.post {
                    // Once the burn has gone, the message leaves "to_burn", so the sweep of
                    // cancelled messages deletes it.
                    val response = ApiUtils.apiSendBroadcastBurn(broadcastMessage.groupJid, broadcastObject.toString())
                    if (response.isSuccessful) {
                        broadcastMessage.state = "sent"
                        broadcastMessage.update()
                    } else {
                        // On failure the state is left as it was, so the message is not marked
                        // sent.
                        Timber.d("Failed to send broadcast burn: ${response.message} code: ${response.code}")
                    }
                    response.close()
                }
                sendBroadcastThread.quitSafely()
            } catch (e: JSONException) {
                Timber.e("Failed to create JSONObject to send broadcast: " + e.message)
            }
        }
    }
}

package com.fenvotor.saltim.ui.creategroup.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.groupsync.GroupChatNetworkUtils
import app.groupsync.GroupChatNetworkUtils.GroupSync
import avatars.AvatarRepository
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Group2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.ByteArrayOutputStream

/**
 * The new-group screen: creates the group on the portal, uploads its picture, and stores it through the group sync.
 */
class CreateGroupActivityViewModel(private val avatarRepository: AvatarRepository) : ViewModel() {

    /**
     * Creates group [name] with [memberJids] and the picture [avatar] (a bitmap) or [avatarUri],
     * when given; [done] gets (on the main thread) whether the group was made.
     */
    fun createGroup(name: String, memberJids: List<String>, avatar: Bitmap?, avatarUri: Uri?, done: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val group = try {
                create(name, memberJids)
            } catch (e: Exception) {
                Timber.e(e, "Failed to create group $name")
                null
            }
            if (group != null) {
                try {
                    jpeg(avatar, avatarUri)?.let { avatarRepository.uploadGroupAvatar(group.jid, it) }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to upload the picture of group ${group.jid}")
                }
                // The sync stores the new group and, as the latest one made here, opens its conversation.
                GroupChatNetworkUtils.latestJid = group.jid
                GroupSync.instance.createOrUpdateSingleGroup(group.jid, "CREATE", SaltIMApplication.AppHelper.getXmppAddress(), null, null)
            }
            withContext(Dispatchers.Main) { done(group != null) }
        }
    }

    private fun create(name: String, memberJids: List<String>): Group2? {
        val members = JSONArray()
        memberJids.forEach { members.put(JSONObject().put("jid", it)) }
        val body = JSONObject().put("name", name).put("members", members)
        ApiUtils.apiCreateGroup(body.toString()).use { response ->
            if (!response.isSuccessful) {
                Timber.e("Group creation refused: ${response.code} ${response.message}")
                return null
            }
            return GroupChatNetworkUtils.jsonMapper.fromJson(response.body!!.string(), Group2::class.java)
        }
    }

    private fun jpeg(avatar: Bitmap?, avatarUri: Uri?): ByteArray? = when {
        avatar != null -> ByteArrayOutputStream().also { avatar.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        avatarUri != null -> SaltIMApplication.instance.contentResolver.openInputStream(avatarUri)?.use { it.readBytes() }
        else -> null
    }
}

/*
 * Clears one conversation when a dialog button is clicked, choosing the path by what the address
 * refers to. A stored contact or a group address is burned, with sync when the burn preference is
 * on and without it otherwise, and a StringHolder is then posted on the default EventBus. Any
 * other address falls back to deleting the stored non-group messages related to that address, and
 * in that case no event is posted.
 */
package ui.dialogs

import android.content.DialogInterface
import app.burn.BurnManager
import app.groupsync.KeyBackupRecipientResolver
import app.attachments2.MessageRepository
import calls.events.actions.StringHolder
import com.fenvotor.saltim.db.MessageDao
import repositories.ContactRepository
import org.greenrobot.eventbus.EventBus

class ClearChatClickListener (
    private val chatService: ContactRepository,
    private val address: String,
    private val burnService: BurnManager,
    private val groupChecker: KeyBackupRecipientResolver,
    private val messageStore: MessageRepository
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val contact = this.chatService.getContact(this.address)
        if (contact != null) {
            if (this.burnService.preferenceService.isBurnEnabled) {
                // The second argument is false on this contact path and true on the group path
                // below, for both burn calls.
                this.burnService.burnConversationAndSync(this.address, false)
            } else {
                this.burnService.burnConversation(this.address, false)
            }

            // Both burn paths then post a new StringHolder.
            EventBus.getDefault().post(StringHolder())
        } else if (KeyBackupRecipientResolver.isGroupJid(this.address)) {
            // Reached only when no contact is stored for the address but its form marks it as a
            // group address.
            if (this.burnService.preferenceService.isBurnEnabled) {
                this.burnService.burnConversationAndSync(this.address, true)
            } else {
                this.burnService.burnConversation(this.address, true)
            }

            EventBus.getDefault().post(StringHolder())
        } else {
            // query the stored messages by group and related address, then delete them
            val queryBuilder = this.messageStore.messageDao.queryBuilder()
            // The two where calls are combined with AND, so only messages outside any group and
            // related to this address match. If none match, an empty list is passed to
            // deleteMessages.
            queryBuilder.where(MessageDao.Properties.Group_jid.isNull())
            queryBuilder.where(MessageDao.Properties.Related_jid.eq(this.address))
            this.messageStore.deleteMessages(queryBuilder.list())
        }
    }
}

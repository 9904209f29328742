/*
 * Chooses the color for a message sender's name, and the chat text sizes from the user's
 * text-scale setting. getMessageColor reduces a numeric sender value onto the incoming_msg_name
 * color array. That array is loaded once, when the object is first used, through the application
 * context that getAppContext returns. The two size methods read the same stored scale setting and
 * map it onto two separate families of dimension resources.
 */
package app.audio2

import android.content.Context
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.db.Message2
import java.util.Random
import resources.ResourceUtils

object MessageStyle
{
    // Loaded when the object is initialized, so the application instance must exist before
    // MessageStyle is first touched.
    private val incomingMsgNameColors = MessageStyleHelper.getAppContext().resources.getIntArray(R.array.incoming_msg_name)

    object MessageStyleHelper {

        @JvmStatic
        fun getMessageColor(message: Message2): Int {
            // Default for messages outside a known group, or in groups with no stored members: a
            // random value from 0 to 100, so such a name may get a different color on each call.
            var senderColor: Long = Random().nextInt(101).toLong()

            SaltIMApplication.instance.groupRepository.getGroup(message.group_jid)?.let { group ->

                // If we have a group conversation, then we decide which color to the message sender
                if (SaltIMApplication.instance.groupMemberRepository.getMembers(group.jid).isNotEmpty()) {

                    // Falls back to related_jid when the message carries no handle.
                    val handle = message.handle ?: message.related_jid

                    val member = SaltIMApplication.instance.groupMemberRepository.findMember(group.jid, handle)
                    var groupId: Long

                    val creatorPresent = !group.creatorJid.isNullOrEmpty()

                    // Without a member entry, use the creator's contact id if possible
                    // or just set it to a random number
                    if (member == null && creatorPresent) {

                        // With no member row but a known creator, the creator's contact id decides
                        // the color, so every unmatched sender in that group shares it; if the
                        // creator has no contact, a random value is used.
                        val contact = SaltIMApplication.instance.contactRepository.getContact(group.creatorJid)

                        if (contact == null) {

                            groupId = Random().nextInt(101).toLong()
                            senderColor = groupId

                        } else {
                            groupId = contact.id.toLong()
                            senderColor = groupId
                        }

                    } else {

                        val isContact = SaltIMApplication.instance.contactRepository.getContact(message.related_jid) != null

                        // A sender who is not a contact or has no member row gets the member count
                        // plus one. For example, with 4 stored members the value is 5, shared by
                        // every such sender in that group.
                        groupId = if(!isContact || member == null) {
                            (SaltIMApplication.instance.groupMemberRepository.getMembers(group.jid).size + 1).toLong()
                        } else {
                            member.id.toLong()
                        }

                        senderColor = groupId
                    }
                }
            }

            // The value is reduced modulo the array length to pick a color; with 8 colors, an id
            // of 13 gives index 5.
            return incomingMsgNameColors[(senderColor % incomingMsgNameColors.size).toInt()]
        }

        fun getStandardTextSize(): Float {

            // Get text size settings
            val scale = SettingsStore.getSecureString("pref_text_chat_scale", "0")

            // "-1" through "2" select small to extra-large; any other value, including the default
            // "0", selects normal.
            return when (scale) {
                "0" -> ResourceUtils.getDimension(R.dimen.conv_twelve_standard_size_normal)
                "1" -> ResourceUtils.getDimension(R.dimen.conv_twelve_standard_size_large)
                "2" -> ResourceUtils.getDimension(R.dimen.conv_twelve_standard_size_x_large)
                "-1" -> ResourceUtils.getDimension(R.dimen.conv_twelve_standard_size_small)
                else -> ResourceUtils.getDimension(R.dimen.conv_twelve_standard_size_normal)
            }
        }

        fun getTextSize(): Float {

            // Get text size settings
            val scale = SettingsStore.getSecureString("pref_text_chat_scale", "0")

            // Same mapping as getStandardTextSize, but onto the conv_text_size dimensions.
            return when (scale) {
                "0" -> ResourceUtils.getDimension(R.dimen.conv_text_size_normal)
                "1" -> ResourceUtils.getDimension(R.dimen.conv_text_size_large)
                "2" -> ResourceUtils.getDimension(R.dimen.conv_text_size_x_large)
                "-1" -> ResourceUtils.getDimension(R.dimen.conv_text_size_small)
                else -> ResourceUtils.getDimension(R.dimen.conv_text_size_normal)
            }
        }

        fun getAppContext() : Context{
            return SaltIMApplication.instance.getApplicationContext()
        }
    }
}

/*
 * Builds and shows a non-cancelable dialog confirming that a chat will be burned; the title and
 * message depend on whether the JID is a group and whether a contact exists, and confirm hands the
 * JID and every repository to a ClearChatClickListener.
 */
package ui.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.attachments2.MessageRepository;
import app.burn.BurnManager;
import app.groupsync.KeyBackupRecipientResolver;
import repositories.ContactRepository;

import com.cascade.secure.R;

public final class BurnConversationDialog extends AlertDialog {

    public BurnConversationDialog(FragmentActivity activity, String jid, Context context, BurnManager burnManager,
                                  MessageRepository messageRepository, KeyBackupRecipientResolver groupRepository,
                                  ContactRepository contactRepository) {
        super(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);

        // A group JID or a JID with a stored contact gets the burn-conversation title; only a
        // non-group JID whose getContact returns null gets the delete title. The contact lookup
        // runs only for non-group JIDs.
        String deleteTitle = KeyBackupRecipientResolver.isGroupJid(jid)
                ? context.getResources().getString(R.string.dialog_burn_conversation_title)
                : contactRepository.getContact(jid) != null
                    ? context.getResources().getString(R.string.dialog_burn_conversation_title)
                    : context.getResources().getString(R.string.burn_delete_title);

        // The message depends only on the group check, so a non-group JID without a contact pairs
        // the delete title with the conversation message.
        int deleteMessage = KeyBackupRecipientResolver.isGroupJid(jid)
                ? R.string.dialog_burn_group_message
                : R.string.dialog_burn_conversation_message;

        builder.setTitle(deleteTitle);
        builder.setMessage(deleteMessage);
        builder.setPositiveButton(R.string.confirm, new ClearChatClickListener(contactRepository, jid,
                burnManager, groupRepository, messageRepository));
        builder.setNegativeButton(R.string.cancel, new NoOpCancelListener());
        builder.setCancelable(false);

        // Create the dialog
        AlertDialog dialog = builder.create();
        // Registered before show so the colours are applied when the buttons first appear.
        dialog.setOnShowListener(new BurnConversationColorListener(dialog, activity));
        dialog.show();
    }
}

/*
 * Starts ClientInviteActivity with the page extra set to pending from a ContactSelectionHandler
 * dialog, then dismisses that dialog.
 */
package app.invites;

import android.content.DialogInterface;
import android.content.Intent;

import com.fenvotor.saltim.ui.activities.ClientInviteActivity;

public final class OpenPendingInvitesListener implements DialogInterface.OnClickListener 
{
    public final ContactSelectionHandler fragment;

    public OpenPendingInvitesListener(ContactSelectionHandler fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ContactSelectionHandler fragment = this.fragment;
        Intent intent = new Intent(fragment.getContext(), ClientInviteActivity.class);
        intent.putExtra("page", "pending");
        fragment.startActivity(intent);
        dialog.dismiss();
    }
}

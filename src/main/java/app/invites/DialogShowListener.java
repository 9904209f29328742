/*
 * Colours the positive and negative buttons of a ContactSelectionHandler's dialog once the dialog
 * is shown.
 */
package app.invites;

import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.cascade.secure.R;

public final class DialogShowListener implements DialogInterface.OnShowListener 
{
    public final ContactSelectionHandler fragment;

    public DialogShowListener(ContactSelectionHandler fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ContactSelectionHandler fragment = this.fragment;
        // The dialog's buttons exist only after it is shown, so they are styled in onShow rather
        // than when the dialog is built.
        fragment.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.positive));
        fragment.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.negative));
    }
}

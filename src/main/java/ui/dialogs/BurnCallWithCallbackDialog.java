/*
 * Builds and shows a non-cancelable burn-call confirmation dialog whose confirm button hands the
 * JID and BurnManager to a BurnConfirmListener, while cancel does nothing beyond the dialog
 * closing.
 */
package ui.dialogs;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.burn.BurnManager;
import app.calls.conference.BurnConfirmListener;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;

import com.cascade.secure.R;

public final class BurnCallWithCallbackDialog extends AlertDialog {
    public static final int DEFAULT_CODE = 0;
    public BurnCallWithCallbackDialog(final FragmentActivity activity, String jid, FragmentContextWrapper context,
                                      BurnManager burnManager) {
        super(context);

        // The dialog shown is a separate one built from the activity with the custom style; the
        // context passed to super is not used for it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);

        builder.setTitle(R.string.confirm_burn_call);
        builder.setMessage(R.string.confirm_burn_call_msg);
        builder.setPositiveButton(R.string.confirm,
                new BurnConfirmListener(1, burnManager, jid));
        builder.setNegativeButton(R.string.cancel, new NoOpCancelListener());
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // Registered before show so the button colours are set on first display.
        dialog.setOnShowListener(new BurnDialogColorListener(dialog, activity));
        dialog.show();
    }
}

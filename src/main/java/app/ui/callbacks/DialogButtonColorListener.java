/*
 * Colours the dialog's positive button with the positive colour resource when the dialog is shown,
 * using the activity as the context for ContextCompat.getColor.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cascade.secure.R;
import com.fenvotor.saltim.ui.activities.BaseActivity;

public final class DialogButtonColorListener implements DialogInterface.OnShowListener {

    public final BaseActivity activity;
    public final AlertDialog dialog;

    public DialogButtonColorListener(BaseActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        // Looked up inside onShow because an AlertDialog's buttons are not created until the
        // dialog is shown.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(activity, R.color.positive));
    }
}

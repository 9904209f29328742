/*
 * Shows a password prompt with one masked, single-line input and confirm and cancel buttons. The
 * constructor builds and shows a separate AlertDialog, kept in shownDialog, while this object owns
 * the input and, as its TextWatcher, enables the shown dialog's confirm button only while text is
 * present. PasswordDialogShowListener colours that button and focuses the input on show, and
 * PasswordSubmitClickListener reads the input from this object on confirm.
 */
package ui.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import com.cascade.secure.R;

/** Dialog asking for a password before the developer settings are opened. */
public final class PasswordDialog extends AlertDialog implements TextWatcher {
    /**
     * Read by the show and submit listeners; created in the constructor before any listener can
     * fire.
     */
    public final AppCompatEditText passwordInput;
    /**
     * Null until the built dialog is created; onTextChanged returns early while it is null.
     */
    private AlertDialog shownDialog;

    /** @param activity The activity on which the dialog is shown. */
    public PasswordDialog(FragmentActivity activity) {
        super(activity.findViewById(android.R.id.content).getContext(), R.style.CustomAppCompatAlertDialog);
        // Converts 16 density-independent pixels to pixels with the system density, truncating:
        // density 2.75 gives 44, density 1.5 gives 24.
        final int PADDING = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Enter Password");
        builder.setIcon(android.R.drawable.ic_lock_lock);
        builder.setPositiveButton(activity.getString(R.string.confirm),
                new PasswordSubmitClickListener(this, activity));
        builder.setNegativeButton(R.string.cancel,
                new DismissClickListener());

        passwordInput = new AppCompatEditText(activity);
        passwordInput.setLines(1);
        passwordInput.addTextChangedListener(this);
        passwordInput.setGravity(Gravity.TOP);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams


                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(PADDING, PADDING, PADDING, PADDING);
        passwordInput.setLayoutParams(params);
        // The same params object, with its 16dp margins on all sides, is applied to both the input
        // and its wrapping layout.
        layout.setLayoutParams(params);
        layout.addView(passwordInput, params);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        // Assigned before show so text changes after display can reach the buttons.
        shownDialog = dialog;
        dialog.setOnShowListener(new PasswordDialogShowListener(this, dialog, activity));
        dialog.show();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Disables the positive button of this instance when it starts; the built dialog's button
        // is governed by onTextChanged instead.
        final Button confirmButton = getButton(DialogInterface.BUTTON_POSITIVE);
        confirmButton.setEnabled(false);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Intentional No-op
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Intentional No-op
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Confirm is enabled only while the text is non-empty. The null checks cover the time
        // before the shown dialog exists (setInputType sets the text) and has created its buttons.
        if (shownDialog == null) {
            return;
        }
        if (passwordInput.getText().toString().isEmpty()) {
            if (shownDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        } else {
            if (shownDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }
}

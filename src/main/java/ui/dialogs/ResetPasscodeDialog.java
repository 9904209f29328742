/*
 * Dialog that shows the reset-passcode title and message with a single dismiss button, and also
 * acts as an API callback: when the result reports failure it shows a long snackbar on the anchor
 * view, and on success it does nothing.
 */
package ui.dialogs;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cascade.secure.R;
import com.google.android.material.snackbar.Snackbar;
import com.fenvotor.saltim.api.ApiAsyncTaskListener;

import timber.log.Timber;

public final class ResetPasscodeDialog extends AlertDialog implements ApiAsyncTaskListener
{
    public final View anchorView;

    public ResetPasscodeDialog(View anchorViewSettingsActivity)
    {
        super(anchorViewSettingsActivity.getContext());
        anchorView = anchorViewSettingsActivity;
        setTitle(R.string.dialog_reset_passcode);
        setMessage(getContext().getString(R.string.reset_pin));
        // A null listener still closes the dialog on tap, because AlertDialog dismisses after a
        // button click.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.dismiss), (DialogInterface.OnClickListener)null);
        setCancelable(true);
    }

    @Override public final void onComplete(Object result)
    {
        // result must be a non-null Boolean; another type fails the cast and null fails the
        // unboxing with an exception.
        final boolean success = (Boolean)result;
        if(!success)
        {
            final Snackbar snackbar;
            if(anchorView == null)
            {
                Timber.w("Cannot create snackbar as view is null");
                snackbar = null;
            }
            else
            {
                snackbar = Snackbar.make(anchorView, R.string.reset_passcode_unauthorised,
                        Snackbar.LENGTH_LONG);
            }

            if(null != snackbar)
            {
                snackbar.show();
            }
        }
    }
}

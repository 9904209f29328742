/*
 * Shows a non-cancelable dialog offering an upgrade. The upgrade-now button first checks
 * connectivity: offline it shows a toast, online it closes the dialog and opens the URL stored
 * under upgrade_url in the private upgrade.prefs file with an ACTION_VIEW intent. Not-now closes
 * the dialog, and a show listener colours both buttons once they exist.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cascade.secure.R;
import com.fenvotor.saltim.receivers.ConnectionReceiver;

import timber.log.Timber;

public final class UpgradeDialogHelper
{
    /** Shows a dialog that asks the user whether or not they want to upgrade now. */
    public static void showUpgradeDialog(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.CustomAppCompatAlertDialog);
        builder.setTitle(activity.getString(R.string.upgrade_upgrade_available));
        builder.setMessage(activity.getString(R.string.upgrade_upgrade_available_details));
        builder.setPositiveButton(
                activity.getString(R.string.upgrade_upgrade_now_option),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        // Connectivity is checked against the application context at tap time, not
                        // when the dialog is built.
                        if(ConnectionReceiver.NetworkChecker.isConnected(activity.getApplicationContext()))
                        {
                            dialog.dismiss();

                            // Start the upgrade URL, sourced from shared preferences.
                            SharedPreferences upgradePrefs = activity.getSharedPreferences(
                                    "upgrade.prefs", Context.MODE_PRIVATE);
                            // Null is the default, so a missing key only logs and skips the
                            // launch; the dialog has already been dismissed by then.
                            String upgradeUrl = upgradePrefs.getString("upgrade_url", null);
                            if(upgradeUrl == null)
                            {
                                Timber.d("The upgrade URL is null. Cannot continue with upgrade");
                            }
                            else
                            {
                                // Any app that handles the URI's scheme can open it; if none can,
                                // startActivity throws ActivityNotFoundException.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(upgradeUrl)));
                            }
                        }
                        else
                        {
                            Toast.makeText(activity,"You need to be online to continue with this operation. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton(activity.getString(R.string.upgrade_upgrade_not_now_option), new UpgradeNotNowListener());
        // Back press and outside taps don't close the dialog, so one of the two buttons must be
        // used.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // Colours are set in the show listener because getButton returns null until the dialog has
        // been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The cast holds because this listener is only registered on the androidx
                // AlertDialog built above.
                final Button negativeButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.negative));

                final Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.positive));
            }
        });

        dialog.show();
    }
}

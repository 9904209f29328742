/*
 * Handles confirm on the password dialog by reading the text from PasswordDialog's input: empty
 * text shows a short toast, text matching the fixed password unlocks developer settings and opens
 * them, and any other text does nothing.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity;

/** Listening for when the user submits their password. */
public final class PasswordSubmitClickListener implements DialogInterface.OnClickListener {

    public final PasswordDialog passwordDialog;
    public final Activity activity;

    public PasswordSubmitClickListener(PasswordDialog dialog, FragmentActivity activityAddPasswordActivity) {
        passwordDialog = dialog;
        activity = activityAddPasswordActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppCompatEditText input = passwordDialog.passwordInput;
        if (input.getText().toString().isEmpty()) {
            Toast.makeText(activity, "Nothing entered", Toast.LENGTH_SHORT).show();
        } else if (input.getText().toString().equalsIgnoreCase("<DEV_SETTINGS_PASSWORD>")) {
            SaltIMApplication.setMediaActive(true);
            // Stores the unlock flag in default shared preferences; apply updates memory at once
            // and writes to disk in the background.
            PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getContext().getApplicationContext()).edit().putBoolean("dev_settings_unlocked", true).apply();
            Intent intent = new Intent(activity, DeveloperSettingsActivity.class);
            activity.startActivity(intent);
        }
    }
}

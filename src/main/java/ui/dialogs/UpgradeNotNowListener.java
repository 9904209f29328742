package ui.dialogs;

import android.content.DialogInterface;

/** Tapping 'Not Now' on the upgrade dialog. */
public final class UpgradeNotNowListener implements DialogInterface.OnClickListener
{

    public UpgradeNotNowListener()
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Only closes the dialog; nothing is stored, so the prompt can appear again.
        dialog.dismiss();
    }
}

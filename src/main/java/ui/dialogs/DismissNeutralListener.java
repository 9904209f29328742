/*
 * Click listener that dismisses its dialog; the button index passed in is ignored.
 */
package ui.dialogs;

import android.content.DialogInterface;

public final class DismissNeutralListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}

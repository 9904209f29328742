/*
 * Click listener with an empty body, for buttons that only need to close the dialog.
 */
package ui.dialogs;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // No-op
    }
}

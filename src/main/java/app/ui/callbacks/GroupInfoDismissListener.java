/*
 * Dismisses whichever dialog delivered the click, whichever button was pressed.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

public final class GroupInfoDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

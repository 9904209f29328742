/*
 * Dismisses the clicked dialog. The kind value chosen at construction picks a switch branch, but
 * case 0 and the default both just dismiss, so any value behaves alike.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

public final class IndexedDismissListener implements DialogInterface.OnClickListener {
    public final int kind;
    public IndexedDismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(kind) {
            case 0:
               dialog.dismiss();
               return;
            default:
                dialog.dismiss();
        }
    }
}

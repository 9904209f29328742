/*
 * Dialog click listener that asks the stored BurnManager to burn all messages whenever it fires;
 * which button fired is ignored.
 */
package ui.dialogs;

import android.content.DialogInterface;

import app.burn.BurnManager;

public final class ActionClickListener implements DialogInterface.OnClickListener
{
    public final BurnManager listener;

    public ActionClickListener(BurnManager listenerBurnManager)
    {
        listener = listenerBurnManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        listener.burnAllMessages();
    }
}

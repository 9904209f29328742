/*
 * On confirm, clears call-related data in a fixed order: BurnManager burns all contacts, then the
 * call record table and the conference participant table are emptied, and finally a
 * ConversationsClearedEvent is posted on the default EventBus.
 */
package ui.dialogs;

import android.content.DialogInterface;

import app.burn.BurnManager;
import calls.events.actions.ConversationsClearedEvent;
import com.fenvotor.saltim.db.AppDatabase;
import repositories.CallRecordRepository;
import timber.log.Timber;

/** Burns all call records once the user confirms. */
public final class BurnCallRecordsClickListener implements DialogInterface.OnClickListener
{
    public final BurnManager callback;
    public final CallRecordRepository store;

    public BurnCallRecordsClickListener(BurnManager callbackBurnManager, CallRecordRepository callRecordStoreCallRecordRepository)
    {
        callback = callbackBurnManager;
        store = callRecordStoreCallRecordRepository;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        Timber.v("Confirm Clicked: Burn all call records");
        callback.burnAllContacts();
        store.getDao().deleteAll();
        AppDatabase.getConferenceParticipantDao().deleteAll();
        // Posted last so subscribers react only after every deletion above has returned.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ConversationsClearedEvent());
    }
}

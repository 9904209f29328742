/*
 * Turns the call states into what the user sees. An outgoing call starts CallActivity at once; an
 * incoming call posts a notification with content, answer and decline intents, and also opens the
 * screen when the app is in front. An ongoing call's notification is handed over EventBus in a
 * ForegroundStartEvent, and dismissing a call cancels the call notifications and posts
 * ForegroundStopEvent.
 */
package com.fenvotor.saltim.voip

import android.content.Context
import android.content.Intent
import calls.events.actions.ForegroundStartEvent
import calls.events.actions.ForegroundStopEvent
import calls.events.actions.HangupEvent
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.receivers.EventBusReceiver
import je.CallPresenter
import je.PeerConnectionHelper
import org.greenrobot.eventbus.EventBus
import repositories.ContactRepository
import javax.inject.Inject

/**
 * The call screen and the notifications of the one-to-one calls: CallActivity in the mode of the call, the
 * incoming-call notification (id 6) with answer and decline, the ongoing-call notification of CallManager's
 * foreground.
 */
class CallScreens @Inject constructor(
    private val context: Context,
    private val contactRepository: ContactRepository
) : CallPresenter {

    override fun showOutgoingCall(call: PeerConnectionHelper.CallInfo) {
        val intent = CallActivity.createStartIntent(context, call.jid)
        intent.putExtra("EXTRA_OUTGOING_MODE", true)
        intent.putExtra("IS_VIDEO_CALL", call.isVideo)
        context.startActivity(intent)
    }

    override fun showIncomingCall(call: PeerConnectionHelper.CallInfo) {
        // Without a display name in the contacts, the caller's jid is shown.
        val name = contactRepository.displayNameFor(call.jid) ?: call.jid
        val contentIntent = incomingIntent(call)
        // A second intent from incomingIntent, because putExtra changes the intent it is called
        // on; adding the flag to contentIntent would make the screen that opens directly treat the
        // call as answered.
        val answerIntent = incomingIntent(call).putExtra("EXTRA_ALREADY_ANSWERED", true)
        // Decline is a broadcast through EventBusReceiver carrying a HangupEvent, so it needs no
        // activity.
        NotificationHelper.notifyIncomingCall2(
            context,
            6,
            contentIntent,
            answerIntent,
            EventBusReceiver.createIntent(context, HangupEvent()),
            name,
            context.getString(if (call.isVideo) R.string.video_call_incoming else R.string.voice_call_incoming),
            R.drawable.ic_call
        )
        // In front of the user the call screen opens at once; otherwise the notification's full-screen intent.
        if (SaltIMApplication.isForeground) context.startActivity(contentIntent)
    }

    override fun showOngoingCall(call: PeerConnectionHelper.CallInfo) {
        EventBus.getDefault().post(ForegroundStartEvent(NotificationHelper.createCallNotification(context, call)))
    }

    /**
     * All three call notifications are cancelled whatever state the call reached, so the same
     * teardown serves outgoing, incoming and ongoing calls.
     */
    override fun dismissCall(call: PeerConnectionHelper.CallInfo) {
        NotificationHelper.cancelIncomingP2PCall(context)
        NotificationHelper.cancelOngoingNotification()
        NotificationHelper.cancelOutgoingNotification()
        EventBus.getDefault().post(ForegroundStopEvent())
    }

    /**
     * Both incoming intents share the jid and the video flag and differ only in the extras added
     * after.
     */
    private fun incomingIntent(call: PeerConnectionHelper.CallInfo): Intent =
        CallActivity.createStartIntent(context, call.jid)
            .putExtra("EXTRA_INCOMING_MODE", true)
            .putExtra("IS_VIDEO_CALL", call.isVideo)
}

package com.fenvotor.saltim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Receiver which posts the Parcelable event carried by its intent to the event bus, as a sticky event if requested.
 */
class EventBusReceiver : BroadcastReceiver() {

    companion object {
        @JvmStatic
        fun createIntent(ctx: Context, event: Parcelable) : Intent {
            return Intent(ctx, EventBusReceiver::class.java).apply {
                putExtra("EXTRA_EVENT", event)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        // Throws if EXTRA_EVENT is absent, so the intent must carry it as createIntent sets it.
        val event = intent.getParcelableExtra<Parcelable>("EXTRA_EVENT")!!

        Timber.v("Event - ${event.javaClass.name}")

        // createIntent never sets EXTRA_STICKY. Senders that want a sticky post must add it
        // themselves.
        if (intent.getBooleanExtra("EXTRA_STICKY", false))
            EventBus.getDefault().postSticky(event)
        else
            EventBus.getDefault().post(event)
    }
}

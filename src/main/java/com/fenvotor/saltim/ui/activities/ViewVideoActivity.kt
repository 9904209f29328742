/*
 * Plays one video in a ViewVideoFragment and closes when that attachment is burned.
 * ViewVideoLauncher writes the message id, start position and view-when-ready flag into the
 * intent. onCreate passes them to the fragment, and the burn handler compares the event's
 * attachmentId with the same EXTRA_MSG_IDS value. A MediaCleanup event is posted on each create.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.invites.ViewVideoFragment
import calls.events.actions.MediaRemovedEvent as AttachmentBurnedEvent
import com.cascade.secure.R
import com.fenvotor.saltim.attachments.AttachmentEvents
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/***
 *  Launches [ViewVideoFragment]
 */
class ViewVideoActivity: BaseActivity() {

    override fun onConnectionEstablished() {
        // no-op
    }

    override fun onConnectionLost() {
        // no-op
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_video)

        // Registers at creation; BaseActivity's onPause unregisters and its guarded onResume
        // registers again, so burn events arrive only while the screen is resumed.
        EventBus.getDefault().register(this)

        EventBus.getDefault().post(AttachmentEvents.MediaCleanup())

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(null)

        supportFragmentManager.beginTransaction().also {
            // When an extra is absent, the defaults are id -1, position 0 and viewWhenReady true.
            it.replace(R.id.frag_container, ViewVideoFragment.newInstance(intent.getLongExtra("EXTRA_MSG_IDS", -1),
                    intent.getLongExtra("EXTRA_CURRENT_POSITION", 0L), intent.getBooleanExtra("EXTRA_VIEW_WHEN_READY", true)))
            it.commitAllowingStateLoss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentBurnedEvent) {
        Timber.d("Attachment burn -> event.id: ${event}.id intent.id:  ${intent.extras?.getLong("EXTRA_MSG_IDS")}")
        // With no extras the right side is null, so no burn event can match and the screen stays
        // open.
        if (event.attachmentId == intent.extras?.getLong("EXTRA_MSG_IDS")) {
            Toast.makeText(this, "Attachment has been burned", Toast.LENGTH_SHORT).show()
            onBackPressed()
        }
    }

    companion object ViewVideoLauncher {

        /**
         * Launch [ViewVideoActivity] showing a single [ViewVideoFragment]
         *
         * @param msgId
         * [Long]
         */
        fun start(context: Context, msgId: Long, viewWhenReady: Boolean = true, currentPosition: Long = 0) {
            val intent = Intent(context, ViewVideoActivity::class.java).also {
                it.putExtra("EXTRA_MSG_IDS", msgId)
                it.putExtra("EXTRA_VIEW_WHEN_READY", viewWhenReady)
                it.putExtra("EXTRA_CURRENT_POSITION", currentPosition)
            }
            context.startActivity(intent)
        }
    }
}

/*
 * Shows one attachment in a DocumentFragment and closes itself when that attachment or its
 * broadcast message is burned. ViewImageLauncher writes the jid, caption and attachment id as
 * intent extras. onNewIntent reads them again and replaces both the fragment and the stored
 * intent, so later burn checks compare against the new id. The theme is chosen from the portal
 * profile name before the layout is inflated, and the connection hooks do nothing on this screen.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.invites.DocumentFragment
import app.ui.callbacks.ViewImageActivityBase
import calls.events.actions.MediaRemovedEvent as AttachmentBurnedEvent
import calls.events.actions.MessageRequests
import com.cascade.secure.R
import config.PortalConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Simple activity holder for [DocumentFragment].
 */
class ViewImageActivity: ViewImageActivityBase() {

    override fun onConnectionEstablished() {
        // no-op
    }

    override fun onConnectionLost() {
        // no-op
    }

    fun getAttachmentId(): Long? {
        // Reads the current intent, which onNewIntent replaces; the result is null only when the
        // intent has no extras.
        return intent.extras?.getLong("extra_attachment_id")
    }
    /**
     *
     * @param event
     * If message has been burnt, the image inside the chat popup has to be closed as well
     * in case a broadcast message is being viewed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBroadcastDeleted(event: MessageRequests.ChatMessageAction) {
        event.chat?.let {
            // A chat with no attachment_id never matches, even when getAttachmentId is null.
            if (it.attachment_id != null && it.attachment_id == getAttachmentId()) {
                Timber.i("Broadcast message with attachment id: ${getAttachmentId()} has been burned. Closing ViewImageActivity")
                onBackPressed()
            }
        }
    }
    /**
     * Creates and adds the [DocumentFragment] to this activity
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ENVESTNET and WABASH get their own styles, and any other profile name falls back to
        // AppTheme; setTheme runs before setContentView so the layout is inflated with it.
        val theme = when (PortalConfig.getProfileName()) {
            "ENVESTNET" -> R.style.AppThemeEnvestnet
            "WABASH" -> R.style.AppThemeWabash
            else -> R.style.AppTheme
        }
        setTheme(theme)
        setContentView(R.layout.activity_view_image)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(null)

        EventBus.getDefault().register(this)

        val extraJid = intent.getStringExtra("extra_jid")
        // Without extra_jid no fragment is added and the container stays empty; a missing
        // attachment id reaches the fragment as -1.
        extraJid?.let {
            supportFragmentManager.beginTransaction().also {
                it.replace(R.id.frag_container, DocumentFragment.newInstance(intent.getStringExtra("extra_msg_caption"), intent.getLongExtra("extra_attachment_id", -1), extraJid))
                // commitAllowingStateLoss lets the replace go through even after the state has
                // been saved.
                it.commitAllowingStateLoss()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentBurnedEvent) {

        if (event.attachmentId == getAttachmentId()) {
            Timber.i("Attachment with id: ${getAttachmentId()} has been burned. Closing ViewImageActivity")
            Toast.makeText(this, "Attachment has been burned", Toast.LENGTH_SHORT).show()
            onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent comes first so getAttachmentId and later burn events use the new attachment
        // id.
        setIntent(intent)
        supportFragmentManager.beginTransaction().also { transaction ->
            intent?.getStringExtra("extra_jid")?.let {
                // As in onCreate, a new intent without extra_jid leaves the current fragment in
                // place.
                transaction.replace(R.id.frag_container, DocumentFragment.newInstance(intent.getStringExtra("extra_msg_caption"), intent.getLongExtra("extra_attachment_id", -1), it))
                transaction.commitAllowingStateLoss()
            }
        }
    }

    object ViewImageLauncher {

        /**
         * Launch [ViewImageActivity] showing a single image attachment
         *
         * @param caption
         * @param attachmentId
         * [Long]
         */
        fun start(context: Context, caption: String?, attachmentId: Long?, jid: String?) {
            val intent = Intent(context, ViewImageActivity::class.java).also {
                it.putExtra("extra_msg_caption", caption)
                // A null jid still reaches the activity, which then adds no fragment.
                it.putExtra("extra_attachment_id", attachmentId)
                it.putExtra("extra_jid", jid)
            }
            context.startActivity(intent)
        }
    }
}

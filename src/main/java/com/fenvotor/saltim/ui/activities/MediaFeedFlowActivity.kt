/*
 * Shows a swipeable pager of one conversation's media messages, one fragment per message, opened
 * at a chosen page. Launcher puts the conversation jid and starting index into the intent.
 * onCreate reads the jid, loads the messages and hands them to MediaPagerAdapter, which picks a
 * video or document fragment for each page from the attachment's MIME type. onResume then moves
 * the pager to the starting index, but only once per fresh launch, using the flag set in onCreate.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.attachments.FileService
import callbacks.ActivityBase
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2
import repositories.ContactRepository
import app.invites.DocumentFragment
import app.invites.ViewVideoFragment
import app.groupsync.KeyBackupRecipientResolver
import app.attachments2.MessageRepository
import app.messaging.MpopService

class MediaFeedFlowActivity : ActivityBase() {

    lateinit var viewPager: ViewPager2

    lateinit var fileService: FileService
    lateinit var mpopService: MpopService
    lateinit var contactRepository: ContactRepository
    lateinit var messageRepository: MessageRepository
    lateinit var groupChatService: KeyBackupRecipientResolver
    private var applyStartingPosition = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only on a fresh launch. After recreation, for example a rotation, the bundle is
        // non-null, so the pager keeps its restored page instead of jumping back.
        applyStartingPosition = savedInstanceState == null

        setContentView(R.layout.activity_media_feed_flow)

        val jid: String? = intent.getStringExtra("EXTRA_JID")

        viewPager = findViewById(R.id.viewPager)

        // If the jid extra is absent, no adapter is attached and the pager has no pages.
        jid?.let {

        // With MPoP enabled, a one-to-one chat loads messages across every jid of its contact.
        // Group jids, and the disabled case, load by this single jid. The contact must exist,
        // because the !! throws on null.
        val messages = if (mpopService.isMPopEnabled() && !KeyBackupRecipientResolver.isGroupJid(it)) {
                val contact = contactRepository.getContact(it)
                messageRepository.loadMessagesByJids(
                    -1,
                    contact!!.jids
                )
            } else {
                 messageRepository.loadMessages(-1, it)
            }

            val adapter = MediaPagerAdapter(supportFragmentManager, messages,  lifecycle)
            viewPager.adapter = adapter
        }

    }

    override fun onResume() {
        super.onResume()

        // The starting page is applied only on the first resume after a fresh launch, so the page
        // the user swiped to is kept.
        if (applyStartingPosition) {
            applyStartingPosition = false
            // Defaults to 0 when the extra is missing; for example, Launcher.start(ctx, jid, 3)
            // opens on the fourth page.
            val position = intent.getIntExtra("EXTRA_STARTING_POSITION", 0)
            viewPager.currentItem = position
        }
    }

    object Launcher {
        fun start(context: AppCompatActivity, jid: String?, startingPosition: Int) {

            val intent = Intent(context, MediaFeedFlowActivity::class.java).apply {
                putExtra("EXTRA_JID", jid)
                putExtra("EXTRA_STARTING_POSITION", startingPosition)
            }
            context.startActivity(intent)
        }
    }

    inner class MediaPagerAdapter(manager: FragmentManager, private val messages: List<Message2>, lifecycle: Lifecycle) :
        FragmentStateAdapter(manager, lifecycle) {

        override fun getItemCount(): Int = messages.size

        override fun createFragment(position: Int): Fragment {
            val message = messages[position]
            val attachment = message.getAttachment()

            // Video MIME types get the video viewer, and every other MIME type goes to
            // DocumentFragment.
            return if (FileService.isVideoMime(attachment.mime)) {
                ViewVideoFragment.newInstance(attachment.id, 0L, false)
            } else {
                DocumentFragment.newInstance(
                    message.body,
                    attachment.id,
                    (message.group_jid ?: message.related_jid)!!
                )
            }
        }
    }
}

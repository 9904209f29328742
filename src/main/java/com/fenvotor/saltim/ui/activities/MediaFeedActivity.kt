/*
 * Shows a grid of media for one conversation, identified by the "extra_jid" string extra that
 * Launcher.start sets. onCreate looks up a contact and a group for that value and titles the
 * toolbar with the contact's friendlyName, else the group's name, else an empty string. After the
 * recycler's first layout pass it shows the progress bar, hides the recycler and runs
 * PopulateMediaRunnable one second later on a short-lived HandlerThread. MediaItemClickListener
 * turns a tapped adapter position into an index for MediaFeedFlowActivity, and MediaSpanSizeLookup
 * sets column spans by view type.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachments.ActivityService
import app.attachments.ThemeService
import app.groupsync.SettingsRepository
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import javax.inject.Inject
import repositories.ContactRepository
import repositories.GroupRepository
import app.ui.callbacks.MediaFeedActivityBase
import app.ui.callbacks.PopulateMediaRunnable
import app.messaging.MediaRepository
import app.attachments2.MessageRepository
import app.broadcast.MediaFeedAdapter

@StabilityInferred(parameters = 0)
class MediaFeedActivity : MediaFeedActivityBase() {

  @Inject lateinit var mediaRepository: MediaRepository
  @Inject lateinit var contactRepository: ContactRepository
  @Inject lateinit var groupRepository: GroupRepository
  @Inject lateinit var messageRepository: MessageRepository
  @Inject lateinit var themeService: ThemeService
  @Inject lateinit var settingsRepository: SettingsRepository
  @Inject lateinit var activityService: ActivityService


  /**
   * Not private, so MediaItemClickListener can read the recycler's adapter.
   */
  lateinit var mediaRecycler: RecyclerView
  lateinit var progress: ProgressBar

  private lateinit var toolbarTitle: TextView
  private lateinit var toolbar: Toolbar

  override fun onCreate(savedInstanceState: Bundle?) {
    SaltIMApplication.AppHelper.getInstance()
    setTheme(SaltIMApplication.getAppTheme())
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_media_feed)
    // Applied right after setContentView, before any content is filled in.
    activityService.applyScreenSecurity(this)

    val jid: String? = intent?.extras?.getString("extra_jid")

    val contact: Contact? = contactRepository.getContact(jid)
    // getGroup is queried only for a non-null value, while getContact receives it even when null.
    val group: Group2? = if (jid != null) groupRepository.getGroup(jid) else null

    toolbarTitle = findViewById(R.id.toolbarTitle)
    toolbar = findViewById(R.id.toolbar)
    mediaRecycler = findViewById(R.id.mediaRecycler)
    progress = findViewById(R.id.progress)

    toolbarTitle.text = contact?.friendlyName ?: group?.name ?: ""
    setSupportActionBar(toolbar)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Removes itself on the first call, so population starts exactly once, after the recycler has
    // been laid out.
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        mediaRecycler.viewTreeObserver.removeOnGlobalLayoutListener(this)
        progress.visibility = View.VISIBLE
        mediaRecycler.visibility = View.GONE

        // Both posts use the same 1000 ms delay and are queued in this order, so
        // PopulateMediaRunnable runs first; quitSafely then stops the looper once messages already
        // due have been handled.
        val handlerThread = HandlerThread("populate-conferenceDetailAdapter")
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        handler.postDelayed(
            PopulateMediaRunnable(
                this@MediaFeedActivity,
                jid,
                contact,
                group
            ),
            1000
        )
        handler.postDelayed({ handlerThread.quitSafely() }, 1000)
      }
    }
    mediaRecycler.viewTreeObserver.addOnGlobalLayoutListener(listener)
  }

  /**
   * Up navigation finishes the activity and still returns the superclass result.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        finish()
        super.onOptionsItemSelected(item)
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Puts jid, which may be null, under the key that onCreate reads.
   */
  companion object Launcher {
    fun start(activity: BaseActivity, jid: String?) {
      val intent = Intent(activity, MediaFeedActivity::class.java)
        .putExtra("extra_jid", jid)
      activity.startActivity(intent)
    }
  }

  /**
   * Throws NullPointerException when neither a contact nor a group was found. The index passed on
   * skips header rows before the tap: with headers at 0 and 5 and a tap at 7, it is 7 − 2 = 5.
   */
  class MediaItemClickListener(
    private val activity: MediaFeedActivity,
    private val contact: Contact?,
    private val group: Group2?
  ): MediaFeedAdapter.ItemClickListener {

    override fun onItemClick(message: Message2, position: Int) {
      val jid: String = contact?.jid ?: group?.jid ?: throw NullPointerException()
      val recycler: RecyclerView = activity.mediaRecycler
      val mediaRecycler = recycler.adapter as MediaFeedAdapter
      val filtered = mediaRecycler.headerPositions.filter { i -> i < position }.count()

      MediaFeedFlowActivity.Launcher.start(
          activity,
          jid,
          position - filtered
      )
    }

    override fun onSelectionCleared() {
    }
  }

  /**
   * View type 0 spans 4 columns, types 1 and 2 take one column each, and any other type returns
   * -1.
   */
  class MediaSpanSizeLookup(
    private val adapter: MediaFeedAdapter
  ) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
      val viewType = adapter.getItemViewType(position)
      return when (viewType) {
        0 -> 4
        1,
        2, -> 1
        else -> -1
      }
    }
  }
}

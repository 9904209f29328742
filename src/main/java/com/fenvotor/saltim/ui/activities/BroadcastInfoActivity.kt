/*
 * Shows one broadcast message and its stats, chosen by the long extra "EXTRA_BC_ID" read into the
 * view model. After binding the layout, onCreate registers observers and then calls updateStats.
 * Each non-null stats value reloads the message from the database and swaps in a fresh adapter
 * holding just that one item. Swipe-to-refresh and a restored connection both call updateStats
 * again. Leaving the screen stops the adapter's playback, and pausing removes temporary files.
 */
package com.fenvotor.saltim.ui.activities

import app.broadcast.BroadcastMessageAdapter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import broadcast.BroadcastMessageService
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel
import com.cascade.secure.databinding.BroadcastInfoBinding
import calls.events.actions.MessageRequests
import app.attachments.FileService
import javax.inject.Inject
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import repositories.AttachmentRepository
import repositories.GroupRepository

class BroadcastInfoActivity : app.ui.callbacks.BaseActivity2() {

    /**
     * A private nested class can read the activity's private viewModel, so a swipe refresh goes
     * straight to updateStats.
     */
    private class RefreshListener(
        private val info: BroadcastInfoActivity
    ) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            info.viewModel.updateStats()
        }
    }

    @Inject
    lateinit var broadcastMessageService : BroadcastMessageService

    @Inject
    lateinit var groupRepository: GroupRepository
    @Inject
    lateinit var attachmentRepository: AttachmentRepository
    @Inject
    lateinit var fileService : FileService

    private val viewModel: BroadcastInfoViewModel by viewModels()

    private lateinit var bcAdapter: BroadcastMessageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        SaltIMApplication.instance
        // The theme is set before super.onCreate so that it applies to the views inflated next.
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)
        // This must be set before updateStats and the database load, which both use broadcastId. A
        // missing extra gives -1.
        viewModel.broadcastId = intent.extras?.getLong("EXTRA_BC_ID") ?: -1L

        BroadcastInfoBinding.inflate(layoutInflater).run {
            viewModel = this@BroadcastInfoActivity.viewModel
            lifecycleOwner = this@BroadcastInfoActivity
            setContentView(this.root)

            setSupportActionBar(toolbar)
            // The !! holds here because setSupportActionBar was called on the line above.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            // Set title
            val txt = getString(R.string.broadcast_info)
            titleText.setText(txt)

            this@BroadcastInfoActivity.viewModel.stats.observe(this@BroadcastInfoActivity, {
                if (it != null) {
                    // The message is read again on every stats value, so each refresh replaces the
                    // previous adapter instead of updating it.
                    val bc = AppDatabase.getBroadcastMessageDao().load(this@BroadcastInfoActivity.viewModel.broadcastId)

                    val autoDownload = this@BroadcastInfoActivity.viewModel.preferenceService.isAutoDownloadEnabled()

                    bcAdapter = BroadcastMessageAdapter(fileService,
                        this@BroadcastInfoActivity.viewModel.preferenceService,
                        autoDownload,
                        arrayListOf(bc),
                        lifecycle, true, attachmentRepository, groupRepository, broadcastMessageService)
                    recyclerView.adapter = bcAdapter
                    val linearLayoutManager = LinearLayoutManager(this@BroadcastInfoActivity)
                    recyclerView.layoutManager = linearLayoutManager
                    recyclerView.isNestedScrollingEnabled = false

                    bcAdapter.notifyDataSetChanged()
                }
            })

            this@BroadcastInfoActivity.viewModel.isUpdating.observe(this@BroadcastInfoActivity, {
                // A null from isUpdating would throw here because of the !!.
                if (it!!) {
                    Toast.makeText(this@BroadcastInfoActivity, getString(R.string.refresh_stats), Toast.LENGTH_SHORT).show()
                }
            })

            // Setup refresh listener which triggers new data loading
            swipeRefresh.setOnRefreshListener(RefreshListener(this@BroadcastInfoActivity))
        }


        // This first load comes after the observers are set up and broadcastId is assigned.
        viewModel.updateStats()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bc_info, menu)
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBroadcastCancelled(event: MessageRequests.ChatDeleteAction) {
        // Only an event whose chat is null closes the screen. Events that carry a chat are
        // ignored.
        if (event.chat == null) {
            Toast.makeText(this, getString(R.string.broadcast_burned), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow finishes the activity but still falls through to the base handler.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // bcAdapter exists only after the first non-null stats value. Without this check, pressing
        // back before that would throw on the uninitialised lateinit.
        if (::bcAdapter.isInitialized) {
            bcAdapter.mediaPlayer?.stop()
            bcAdapter.onPause()
        }
    }

    override fun onConnectionEstablished() {
        viewModel.updateStats()
    }

    override fun onConnectionLost() {
        // Do nothing.
    }

    override fun onPause() {
        super.onPause()
        // Temporary files are cleared every time the screen leaves the foreground, including when
        // it finishes.
        FileService.deleteTempFiles()
    }
}

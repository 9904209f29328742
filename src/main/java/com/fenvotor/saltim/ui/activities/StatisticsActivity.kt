/*
 * Shows a debug list of label and value rows about the app's connection and stored data. The list
 * is rebuilt on resume, on connection changes and from the refresh button. refreshStatistics walks
 * the fixed labels, computes each value from the injected repositories, the database or the
 * application helper, and hands the rows to the inner StatisticsAdapter. Long-pressing the
 * attachment row offers to delete the downloaded file of each attachment and clear its stored
 * path, then refreshes the list.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.StatisticsActivityBase
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.ui.viewmodel.StatisticsActivityViewModel
import java.io.File
import java.util.Locale
import javax.inject.Inject
import app.attachments2.MessageRepository
import repositories.AttachmentRepository
import repositories.ContactRepository
import timber.log.Timber

class StatisticsActivity : StatisticsActivityBase() {

    @Inject lateinit var userRepository: ContactRepository
    @Inject lateinit var messageStore: MessageRepository
    @Inject lateinit var attachmentRepository: AttachmentRepository
    private lateinit var statisticsAdapter: StatisticsAdapter
    /**
     * Order here is display order, and each label is also the key refreshStatistics switches on,
     * so the text must match those cases exactly. "GCM Token?" has no case and shows an empty
     * value.
     */
    private val labels = arrayListOf("Connected?", "GCM Token?", "Total User Count:", "Message Count:", "Attachment Count:", "Unread Message Count:", "Total Conversation Count:")
    /**
     * This list is reused on each refresh and handed to the adapter as its items.
     */
    private val rows = ArrayList<Pair<String, String>>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create the ViewModel by this activity
        ViewModelProvider(this).get(StatisticsActivityViewModel::class.java)

        setContentView(R.layout.activity_statistics)

        // Set the default toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = "Statistics"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val rv = findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(this)
        statisticsAdapter =
            StatisticsAdapter(
                this
            )

        rv.layoutManager = layoutManager
        rv.adapter = statisticsAdapter

        findViewById<Button>(R.id.refresh_button).setOnClickListener {
            refreshStatistics()
        }

    }

    /**
     * Both connection callbacks refresh the list so the Connected? row follows the current state.
     */
    override fun onConnectionEstablished() {
        refreshStatistics()
    }

    override fun onConnectionLost() {
        refreshStatistics()
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        refreshStatistics()
    }

    private fun refreshStatistics() {
        // The adapter is pointed at a new empty list before rows is cleared, so it never shows the
        // shared list while it is being emptied and refilled.
        statisticsAdapter.items = ArrayList()
        statisticsAdapter.notifyDataSetChanged()

        rows.clear()

        // Each value is uppercased, so a connected state of true shows as TRUE. The message count
        // loads every message whose Group_event is false and counts the list in memory. The
        // conversation count is the number of keys in the map getRecentChats returns.
        labels.forEach { label ->
            val value = when (label) {
                "Connected?" -> "${SaltIMApplication.AppHelper.isXmppConnected()}"
                "Total User Count:" -> "${userRepository.getAll().size}"
                "Message Count:" -> "${messageStore.messageDao
                    .queryBuilder()
                    .where(MessageDao.Properties.Group_event.eq(false))
                    .list().size}"
                "Total Conversation Count:" -> "${messageStore.getRecentChats("").keys.size}"
                "Unread Message Count:" -> "${messageStore.getUnreadCount()}"
                "Attachment Count:" -> "${AppDatabase.getAttachmentDao().count()}"
                else -> ""
            }.uppercase(Locale.getDefault())
            // Add statistics
            rows.add(Pair(label, value))
        }

        // Display the list
        statisticsAdapter.items = rows
        // Notifying only after the whole list is built redraws all rows at once.
        statisticsAdapter.notifyDataSetChanged()

    }

    inner class StatisticsAdapter(context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * getItemCount reads this, so it must be assigned before the list is laid out;
         * refreshStatistics sets it, first from onResume.
         */
        lateinit var items: List<Pair<String, String>>

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(i: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder returns only StatisticsRowViewHolder, so this cast matches every
            // holder it creates.
            val holder = i as StatisticsRowViewHolder
            val item = items[position]

            holder.labelView.text = item.first
            holder.valueView.text = item.second
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.row_statistic, parent, false)
            return StatisticsRowViewHolder(view)
        }

        private inner class StatisticsRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnLongClickListener {

            val labelView: TextView = itemView.findViewById(R.id.statistic_label)
            val valueView: TextView = itemView.findViewById(R.id.statistic_value)

            init {
                itemView.setOnLongClickListener(this)
            }

            override fun onLongClick(v: View): Boolean {
                // The row is recognised by its label text, so this string must stay equal to the
                // entry in labels.
                if (v.findViewById<TextView>(R.id.statistic_label).text == "Attachment Count:") {
                    val alertDialog = AlertDialog.Builder(v.context)
                        .setTitle("Wipe all attachments from app folders?")
                        .setMessage("This will delete all files you have received as attachments. \nYou will be able to re-download them from the conversation.")
                        .setPositiveButton("Yes") { _, _ ->
                            val attachments = attachmentRepository.attachmentDao.loadAll()
                            // Attachments whose file is missing or fails to delete still have
                            // local_path cleared, and each one is saved with its own update call.
                            for (attachment in attachments) {
                                if (attachment.local_path != null) {
                                    val file = File(attachment.local_path)

                                    if (file.delete()) {
                                        Timber.v("Deleted file: ${file.absolutePath}")
                                    } else {
                                        Timber.e("Failed to delete file: ${file.absolutePath}")
                                    }
                                }
                                attachment.local_path = null    // Remove reference to the file so it can be downloaded again
                                attachmentRepository.update(attachment)
                            }
                            // Calling onResume reruns refreshStatistics, so the rows reflect the
                            // wipe.
                            onResume()
                        }
                        .setNegativeButton("No", null)
                    alertDialog.show()
                    // Returning true consumes the long press, while other rows return false and
                    // leave it unhandled.
                    return true
                }
                return false
            }

        }
    }

}

/*
 * Shows one call-log entry and lets the user call again. onCreate wires the views and then loads
 * the call through CallDetailActivityViewModel. The observed call fills the screen via show, which
 * also queries conference participants and asks the view model for similar calls; their count
 * comes back through a second observer. The screen closes when the call can't be loaded or when a
 * ClearAction arrives on EventBus, to which it is subscribed only between onStart and onStop.
 */
package com.fenvotor.saltim.calls.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.ConferenceParticipantAdapter
import app.calls.conference.StartConferenceCoroutine
import app.messaging.MpopService
import app.ui.callbacks.CallDetailInjector
import calls.events.actions.ClearAction
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.db.ConferenceParticipantDao
import com.fenvotor.saltim.ui.activities.BaseActivity
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.PermissionService
import repositories.ContactGroupIndex
import repositories.ContactRepository
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * One entry of the call log (EXTRA_CALL_ID): who, when, how long, how many calls like it, and for a conference
 * its participants. The button calls the contact again, or starts a conference with the same people (through
 * the contact selector).
 */
class CallDetailActivity : BaseActivity() {

    /** Who lists a logged conference's participants (this screen). */
    interface ParticipantsOwner

    /** Whether a call can be made now: the call permissions are granted. */
    inner class PermissionMonitor {
        /**
         * Evaluated on each read, so it reflects permissions granted or revoked since the screen
         * opened.
         */
        val state: State
            get() = State(permissionService.hasAllCallPermissions())
    }

    class State(val ok: Boolean)

    @Inject lateinit var contactRepository: ContactRepository
    @Inject lateinit var conferenceParticipantRepository: ContactGroupIndex
    @Inject lateinit var permissionService: PermissionService
    @Inject lateinit var mpopService: MpopService

    val rpm = PermissionMonitor()

    /** The call shown, once loaded. */
    var callRecord: CallRecord? = null

    lateinit var callButton: View

    private lateinit var title: TextView
    private lateinit var details: TextView
    private lateinit var participantAdapter: ConferenceParticipantAdapter
    private lateinit var viewModel: CallDetailActivityViewModel
    private var injected = false

    /**
     * The flag makes repeated calls inject only once.
     */
    override fun inject() {
        if (!injected) {
            injected = true
            (component as CallDetailInjector).inject(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_detail)
        // The views are looked up before the observers are attached, since show and showCount
        // write to them.
        title = findViewById(R.id.call_title)
        details = findViewById(R.id.call_details_text)
        callButton = findViewById(R.id.call_again_button)
        participantAdapter = ConferenceParticipantAdapter(object : ParticipantsOwner {}, mpopService, contactRepository)
        findViewById<RecyclerView>(R.id.call_participants_list).apply {
            layoutManager = LinearLayoutManager(this@CallDetailActivity)
            adapter = participantAdapter
        }
        callButton.setOnClickListener { callAgain() }

        viewModel = ViewModelProvider(this).get(CallDetailActivityViewModel::class.java)
        // A null call finishes the screen; loadCall gets -1 when the intent carries no
        // EXTRA_CALL_ID.
        viewModel.call.observe(this) { call -> if (call != null) show(call) else finish() }
        viewModel.similarCalls.observe(this) { calls -> showCount(calls.size) }
        viewModel.loadCall(intent.getLongExtra(EXTRA_CALL_ID, -1L))
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when an object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** The call log was cleared (burnt): there is nothing left to show. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearAction) {
        finish()
    }

    private fun show(call: CallRecord) {
        callRecord = call
        // One-to-one calls show the contact's display name, falling back to the raw jid when the
        // repository has none.
        title.text = if (call.conference) call.name else contactRepository.displayNameFor(call.contact_jid) ?: call.contact_jid
        // Missed is tested first, so a missed outgoing call reads as missed.
        val kind = getString(
            when {
                call.missed -> R.string.calls_missed
                call.outgoing -> R.string.calls_outgoing
                else -> R.string.call_status_incoming
            }
        )
        // The duration is stored in milliseconds and shown as elapsed time; for example, 125000 ms
        // becomes 125 s, formatted as 02:05.
        details.text = getString(
            R.string.call_detail_summary,
            kind,
            DateUtils.formatDateTime(this, call.date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
            DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(call.duration))
        )
        if (call.conference) {
            // The participants are the rows whose call id matches this record, read synchronously
            // before the adapter is refreshed.
            participantAdapter.participants = conferenceParticipantRepository.dao.queryBuilder()
                .where(ConferenceParticipantDao.Properties.Call_id.eq(call.id))
                .list()
            participantAdapter.notifyDataSetChanged()
        }
        // The result arrives through the similarCalls observer, which passes its size to
        // showCount.
        viewModel.loadSimilarCalls(call, 0)
    }

    private fun showCount(count: Int) {
        // Set as the title's content description, which screen readers announce; for example, a
        // count of 3 selects the plural form for three and inserts 3.
        title.contentDescription = resources.getQuantityString(R.plurals.call_detail_count, count, count)
    }

    private fun callAgain() {
        val call = callRecord ?: return
        // Disabled against double taps. The conference path leaves it disabled, while the
        // one-to-one path re-enables it at once, even when there is no jid or no call manager and
        // no call is placed.
        callButton.isEnabled = false
        if (call.conference) {
            lifecycleScope.launch { StartConferenceCoroutine(this@CallDetailActivity)() }
        } else {
            val jid = call.contact_jid
            if (jid != null) SaltIMApplication.instance.getCallManager()?.initCallForJid(jid, false)
            callButton.isEnabled = true
        }
    }

    companion object {
        const val EXTRA_CALL_ID = "EXTRA_CALL_ID"

        /**
         * Opens the screen for the call-log entry with the given id.
         */
        @JvmStatic
        fun start(context: Context, callId: Long) {
            context.startActivity(Intent(context, CallDetailActivity::class.java).putExtra(EXTRA_CALL_ID, callId))
        }
    }
}

/*
 * Shows the recent calls in three tabs: a tab's position picks the CallType, and loadCalls shows
 * the spinner and asks the view model for that type. The view model's calls LiveData fills the
 * adapter with its entries and hides the spinner. The fragment is an EventBus subscriber only
 * between onResume and onPause, so events posted while it is paused do not reload the list. The
 * next resume loads the list again anyway.
 */
package conversations

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.invites.BaseFragment
import calls.events.actions.ClearAction
import calls.events.actions.ContactSyncEvent
import calls.events.actions.ConversationsClearedEvent
import com.cascade.secure.R
import com.fenvotor.saltim.calls.model.CallType
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel
import com.fenvotor.saltim.db.CallRecord
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import repositories.ContactRepository
import javax.inject.Inject

/**
 * The calls tab: the recent calls, filtered to all, missed or conference calls. A row stands for
 * the latest call with a contact (or of a conference) and counts the calls it stands for; a tap
 * opens its detail. The
 * list is loaded again when the calls were burned, a conversation was cleared or the contacts
 * were synchronised (names change).
 */
class ConversationListFragment : BaseFragment() {

    /**
     * Gives each contact row its current display name at bind time, so a contact sync shows new
     * names after a reload.
     */
    @Inject
    lateinit var contactRepository: ContactRepository

    private val viewModel: CallTypeFragmentViewModel by viewModels()

    private lateinit var tabs: TabLayout
    private lateinit var recycler: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var progress: ProgressBar
    private val adapter = CallsAdapter()

    /**
     * The selected filter. Its ordinal is also the tab index, so the tabs must be added in
     * CallType's declaration order.
     */
    private var type = CallType.ALL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_calls, container, false)
        tabs = view.findViewById(R.id.call_type_tabs)
        recycler = view.findViewById(R.id.calls_recycler)
        emptyView = view.findViewById(R.id.calls_empty)
        progress = view.findViewById(R.id.calls_progress)
        recycler.layoutManager = LinearLayoutManager(view.context)
        recycler.adapter = adapter
        // Tab i maps to CallType.values()[i]. Reordering these strings without reordering CallType
        // would load the wrong filter.
        listOf(R.string.calls_tab_all, R.string.calls_tab_missed, R.string.calls_tab_conference).forEach {
            tabs.addTab(tabs.newTab().setText(it))
        }
        // The tab is selected before the listener is added, so this does not trigger a load. The
        // first load comes from onResume.
        tabs.getTabAt(type.ordinal)?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                type = CallType.values()[tab.position]
                loadCalls()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The observer is bound to the view's lifecycle, so it stops with the view and a recreated
        // view observes again. A null result shows as an empty list. The rows follow the map's
        // iteration order: each key is the call shown and each value is its count.
        viewModel.calls.observe(viewLifecycleOwner) { calls ->
            adapter.calls = calls?.entries?.map { it.key to it.value } ?: emptyList()
            adapter.notifyDataSetChanged()
            emptyView.visibility = if (adapter.calls.isEmpty()) View.VISIBLE else View.GONE
            progress.visibility = View.GONE
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The isRegistered check avoids registering twice, which EventBus refuses.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Each resume reloads the list, which also catches changes made while the fragment was
        // paused.
        loadCalls()
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun loadCalls() {
        progress.visibility = View.VISIBLE
        viewModel.loadCalls(type)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearAction) {
        loadCalls()
    }

    /**
     * Because this is sticky, a ContactSyncEvent already posted is delivered again right after
     * registering. On such a resume the list therefore loads twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: ContactSyncEvent) {
        loadCalls()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConversationsClearedEvent) {
        loadCalls()
    }

    /** The rows: each call with the number of calls it stands for. */
    inner class CallsAdapter : RecyclerView.Adapter<CallsAdapter.CallHolder>() {

        var calls: List<Pair<CallRecord, Int>> = emptyList()

        override fun getItemCount() = calls.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CallHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_recent_call, parent, false))

        override fun onBindViewHolder(holder: CallHolder, position: Int) {
            val (call, count) = calls[position]
            // A conference row shows the record's name. A contact row prefers the repository's
            // display name, then the stored name, then the bare jid.
            val name = if (call.conference) call.name
            else contactRepository.displayNameFor(call.contact_jid) ?: call.name ?: call.contact_jid
            // For example, "Ann (3)" stands for three calls; a single call shows the name alone.
            holder.name.text = if (count > 1) "$name ($count)" else name
            // Conference is checked first, so a missed conference call is labelled as a conference
            // call. It still gets the missed colour below.
            val kind = getString(
                when {
                    call.conference -> R.string.calls_conference
                    call.missed -> R.string.calls_missed
                    call.outgoing -> R.string.calls_outgoing
                    else -> R.string.calls_incoming
                }
            )
            val time = call.date?.let {
                // The time is relative, to the minute, such as "5 minutes ago". A call with no
                // date shows only its kind.
                DateUtils.getRelativeTimeSpanString(it.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            }
            holder.detail.text = if (time != null) "$kind · $time" else kind
            holder.icon.setImageResource(if (call.conference) R.drawable.ic_conference_call_icon else R.drawable.ic_call)
            holder.detail.setTextColor(
                resources.getColor(if (call.missed) R.color.negative else R.color.mainText60, null)
            )
            // The detail screen is opened by the record's id, the latest call of the group.
            holder.itemView.setOnClickListener { CallDetailActivity.start(requireContext(), call.id) }
        }

        inner class CallHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.call_icon)
            val name: TextView = view.findViewById(R.id.call_name)
            val detail: TextView = view.findViewById(R.id.call_detail)
        }
    }
}

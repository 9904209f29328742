/*
 * Shows roster circles as expandable groups in a recycler and filters them by contact name.
 * createView inflates fragment_circle, shows the invite controls only when allowInvites is true,
 * picks the switcher child from the cached roster circles and attaches a ContactGroupAdapter built
 * from circles. filterContacts finds the contacts whose name contains the query, gathers their
 * circles and rebuilds the adapter's items and visible rows in place. updateContacts replaces the
 * adapter with one built from the current circles once the lifecycle is started, so circles must
 * be assigned before it is called.
 */
package app.invites

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.room.q_2
import com.cascade.secure.R
import com.fenvotor.saltim.CacheStore
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.custom.SaltTextView
import items.CircleItem
import groups.CircleGroup
import rows.GroupFlattener
import repositories.RosterCircleRepository
import app.broadcast.ContactGroupAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.fenvotor.saltim.ui.fragments.HiltFragmentBase
import javax.inject.Inject
import timber.log.Timber
import util.setVisible

class CirclesFragment : HiltFragmentBase() {

    override val threadName = "get_circles_handler_thread"

    override val refreshRunnable: Runnable = q_2(this, 2)

    /**
     * Read by createView and updateContacts when building the adapter; it starts empty until
     * assigned.
     */
    var circles: List<CircleItem> = emptyList()

    @Inject lateinit var rosterCircleRepository: RosterCircleRepository

    private lateinit var inviteButton: Button

    private lateinit var inviteContactsText: SaltTextView

    private lateinit var circlesAdapter: ContactGroupAdapter

    override fun filterContacts(query: String) {
        // A set, so a circle shared by several matching contacts is kept once when the Circle
        // objects are equal.
        val circles = mutableSetOf<Circle>()
        // Only null names are excluded here; with an empty query, an empty name still matches,
        // since every string contains "".
        val matchingContacts =
                contactRepository.getContacts()
                        .filter { c -> c.name?.contains(query, ignoreCase = true) ?: false }
                        .toMutableList()
        matchingContacts
                .flatMap { rosterCircleRepository.getCirclesForJid(it.jid) }
                .apply { circles.addAll(this) }
        if (circles.isNotEmpty()) {
            val circleGroups = mutableListOf<CircleGroup>()
            // distinctBy keeps the first circle for each name, so two circles named "Team" become
            // one group, and each group is given the whole matching contact list.
            circles
                    .distinctBy { it.name }
                    .map { CircleItem(it, matchingContacts, 0) }
                    .let { circleGroups.addAll(it) }
            circlesAdapter.apply {
                items = circleGroups
                // Rebuild the visible rows, keeping each group's expanded state
                val rows = ArrayList<Any>()
                for (group in circleGroups) {
                    // A group with no saved entry in expandedStates falls back to its own
                    // isExpanded value.
                    GroupFlattener.addRows(rows, group, expandedStates[group] ?: group.isExpanded())
                }
                visibleRows = rows
                notifyDataSetChanged()
            }
            circlesAdapter.notifyDataSetChanged()
            noResultsLayout.visibility = View.GONE
        } else {
            // The adapter is left as it was, so the earlier rows stay under the no-results layout.
            noResultsLayout.visibility = View.VISIBLE
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Load layout
        val layout = inflater.inflate(R.layout.fragment_circle, container, false)

        // Find views
        inviteButton = layout.findViewById(R.id.invite_button)
        inviteContactsText = layout.findViewById(R.id.invite_contacts)
        contactRecycler = layout.findViewById(R.id.circleRecycler)
        loadedSwitcher = layout.findViewById(R.id.loaded_switcher)

        // Set views
        loadedSwitcher.displayedChild = if (CacheStore.cache.getRosterCircles().isEmpty()) 0 else 1
        inviteButton.setVisible(allowInvites())
        inviteButton.setOnClickListener { startActivity(Intent(context, ClientInviteActivity::class.java)) }
        inviteContactsText.setVisible(allowInvites())

        // The adapter is built from circles as they are at this moment; later reassignments of
        // circles show up only through updateContacts.
        circlesAdapter = ContactGroupAdapter(requireContext(), circles)
        contactRecycler.adapter = circlesAdapter
        contactRecycler.layoutManager = LinearLayoutManager(requireContext())

        return layout
    }


    fun updateContacts() {

        // launchWhenStarted suspends the block until the lifecycle reaches STARTED, so views bound
        // in createView exist when it runs.
        lifecycleScope.launchWhenStarted {
            Timber.i("SA-UpdateContacts")
            withContext(Dispatchers.Main) {
                // Replaces the adapter from createView, so later calls to filterContacts operate
                // on this new one.
                circlesAdapter = ContactGroupAdapter(requireContext(), circles)
                contactRecycler.adapter = circlesAdapter
                // Here the switcher follows the circles property rather than the cache that
                // createView checks.
                loadedSwitcher.displayedChild = if (circles.isEmpty()) 0 else 1
            }
        }
    }
}

/*
 * Shows the user's favourite contacts in a list and filters them by name. The base class receives
 * refreshRunnable and threadName; the runnable is a DispatchRunnable of kind 0 that loads
 * favourites into contacts and calls refresh. refresh posts that list to the adapter on the main
 * thread, then posts a FavouritesRefreshRunnable that queries again and updates the views.
 * createView must run before filtering or refreshing, because it sets the lateinit views and the
 * adapter they use.
 */
package app.invites

import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.fragments.HiltFragmentBaseSecondary
import app.broadcast.ContactAdapter

class FavouritesFragment: HiltFragmentBaseSecondary() {

    companion object {
        private const val defaultIndex = 0
    }

    private val handlerThreadName = "get_favourites_handler_thread"
    /**
     * Built during construction with this fragment and kind 0, so running it reloads favourites
     * rather than releasing a renderer.
     */
    private val handlerRunnable = DispatchRunnable(this, defaultIndex)

    override fun filterContacts(query: String) {
        val filteredList = ArrayList<Contact>()
        // Each call reads favourites from the repository again instead of filtering the list
        // already loaded.
        val contacts = contactRepository.getFavourites() as Iterable<Contact>
        filteredList.addAll(contacts.filter {
            // Case-insensitive substring match, and contacts with null or empty names never match;
            // an empty query matches every named contact.
            it.name.isNullOrEmpty().not() && it.name.contains(query, true)
        })
        if (filteredList.isNotEmpty()) {
            contactAdapter.setContacts(filteredList)
            contactAdapter.notifyDataSetChanged()
            noResultsLayout2.visibility = View.GONE

        } else {
            // When nothing matches, the adapter keeps its previous list and only the no-results
            // layout becomes visible.
            noResultsLayout2.visibility = View.VISIBLE
        }
    }

    override val refreshRunnable: Runnable
        get() = handlerRunnable

    override val threadName: String
        get() = handlerThreadName

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_favourites, container, false)
        contactRecycler = rootView.findViewById<RecyclerView>(R.id.contact_list)
        loadedSwitcher = rootView.findViewById<ViewSwitcher>(R.id.loaded_switcher)
        noResultsLayout2 = rootView.findViewById<LinearLayout>(R.id.no_results_layout)
        contactAdapter = ContactAdapter(context as ContextWrapper?)
        contactAdapter.listener = this
        contactRecycler.adapter = contactAdapter
        contactRecycler.layoutManager = LinearLayoutManager(rootView.context)
        return rootView
    }

    lateinit var noResultsLayout2: LinearLayout

    fun refresh() {
        // Both posts go to the main looper and run in order, so the adapter first gets contacts,
        // and then the second runnable replaces that list with a fresh query.
        Handler(Looper.getMainLooper()).post { contactAdapter.setContacts(contacts) }

        Handler(Looper.getMainLooper()).post(FavouritesRefreshRunnable(this))
    }
}

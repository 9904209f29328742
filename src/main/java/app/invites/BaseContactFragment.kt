/*
 * Abstract base fragment that shows a contact list, filters it by a name query and reloads it on a
 * background thread. onCreate creates a HandlerThread named by the subclass's threadName.
 * refreshContacts starts that thread on its first call and posts a CountryLoaderRunnable to its
 * looper, and onDestroy quits the thread. A refresh runs on every resume and on each
 * GroupUpdatedEvent delivered on the main thread. Subclasses must assign contactRecycler,
 * loadedSwitcher and contactAdapter in createView, because onCreateView only looks up
 * noResultsLayout after createView returns.
 */
package app.invites

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import util.ScreenTracker
import app.broadcast.ContactAdapter
import app.broadcast.ContactAdapter.ContactClickListener
import repositories.ContactRepository
import preferences.PreferenceService
import app.misc.CountryLoaderRunnable
import calls.events.actions.GroupUpdatedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject

abstract class BaseContactFragment : BaseFragment(), ContactClickListener {

    /**
     * Name of the background HandlerThread created in onCreate, so each subclass gets its own
     * thread name.
     */
    abstract val threadName: String

    /**
     * Created in onCreate but started only by the first refreshContacts call, and quit in
     * onDestroy.
     */
    private lateinit var contactHandlerThread: HandlerThread

    @Inject lateinit var contactRepository: ContactRepository

    lateinit var noResultsLayout: LinearLayout

    lateinit var loadedSwitcher: ViewSwitcher

    open var contacts: ArrayList<Contact> = ArrayList()

    /**
     * Empty or null names never match. An empty query matches every named contact. When nothing
     * matches, the adapter keeps its old list and the no-results layout shows over it.
     */
    open fun filterContacts(query: String) {

        val filteredList: MutableList<Contact> = mutableListOf()

        // Matching is a case-insensitive substring test, so the query "an" keeps "Ann" and "DANA"
        // and drops a contact whose name is null.
        val matchingContacts =
                contactRepository.getContacts()
                        .filter { contact: Contact ->
                            !contact.name.isNullOrEmpty() && contact.name.contains(query, ignoreCase = true)
                        }
                        .toMutableList()

        filteredList.addAll(matchingContacts)
        if (filteredList.isNotEmpty()) {

            // Update adapter
            contactAdapter.setContacts(filteredList)
            contactAdapter.notifyDataSetChanged()

            noResultsLayout.visibility = View.GONE
        } else {
            noResultsLayout.visibility = View.VISIBLE
        }
    }

    protected lateinit var contactRecycler: RecyclerView

    lateinit var contactAdapter: ContactAdapter

    @Inject lateinit var preferenceService: PreferenceService

    abstract val refreshRunnable: Runnable

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactHandlerThread = HandlerThread(threadName)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The subclass inflates its layout and binds its own views first, and that layout must
        // contain no_results_layout for the lookup below to succeed.
        val view: View = createView(inflater, container)

        noResultsLayout = view.findViewById(R.id.no_results_layout)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages that are already due finish before the looper stops, so a
        // queued load is not cut off mid-queue.
        contactHandlerThread.quitSafely()
    }

    /**
     * ThreadMode.MAIN makes EventBus call this on the main thread, whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupUpdatedEvent) {
        refreshContacts()
    }

    override fun onPause() {
        super.onPause()
        ScreenTracker.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        ScreenTracker.register(this)
        // Reloading on every resume picks up changes made while the fragment was paused.
        refreshContacts()
    }

    override fun onContactClick(contact: Contact?) {
        // A null contact passes a null jid to the launcher.
        ContactInfoActivity.Launcher.start(requireActivity(), contact?.jid)
    }

    fun refreshContacts() {
        // A thread can be started only once, so this check stops repeated refreshes from calling
        // start on a running thread.
        if (!contactHandlerThread.isAlive) {
            contactHandlerThread.start()
        }

        // Each call makes a new Handler on the same looper, so posted loads run one after another,
        // in order, off the main thread.
        Handler(contactHandlerThread.looper).post(CountryLoaderRunnable(this, 2))
    }

    /**
     * Invites are disabled when the "CAN_INVITE" preference is unset, because false is passed as
     * the default.
     */
    protected fun allowInvites() = preferenceService.getBoolean("CAN_INVITE", false)
}

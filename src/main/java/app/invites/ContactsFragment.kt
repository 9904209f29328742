/*
 * Lists contacts in the fragment_contact layout, with invite controls shown only when invites are
 * allowed. It builds on BaseContactFragment by supplying a thread name, a refresh runnable and
 * createView. createView binds the recycler, the switcher and the adapter that the base class
 * filters and refreshes, and it registers the fragment as the click listener.
 */
package app.invites

import android.content.ContextWrapper
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import com.cascade.secure.R
import com.fenvotor.saltim.CacheStore
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.custom.SaltTextView
import app.broadcast.ContactAdapter
import tasks.GetContactsRunnable
import util.setVisible

class ContactsFragment : BaseContactFragment() {

    override val threadName = "get_contacts_handler_thread"

    override val refreshRunnable: Runnable = GetContactsRunnable(this, 1)

    private lateinit var inviteButton: Button

    private lateinit var inviteContactsText: SaltTextView

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Load layout
        val layout = inflater.inflate(R.layout.fragment_contact, container, false)

        // Find views
        inviteButton = layout.findViewById(R.id.invite_button)
        inviteContactsText = layout.findViewById(R.id.invite_contacts)
        contactRecycler = layout.findViewById(R.id.contact_list)
        loadedSwitcher = layout.findViewById(R.id.loaded_switcher)

        // The cast throws ClassCastException when the fragment's context is not a ContextWrapper.
        contactAdapter = ContactAdapter(context as ContextWrapper).apply {
            // Clicks go to the base class's onContactClick, which opens the contact info screen.
            listener = this@ContactsFragment
        }

        // Set views
        loadedSwitcher.displayedChild = if (CacheStore.cache.getContacts().isEmpty()) 0 else 1
        inviteButton.setVisible(allowInvites())
        inviteButton.setOnClickListener { startActivity(Intent(context, ClientInviteActivity::class.java)) }
        inviteContactsText.setVisible(allowInvites())

        contactAdapter = ContactAdapter(context as ContextWrapper).apply {
            listener = this@ContactsFragment
        }
        contactRecycler.adapter = contactAdapter
        contactRecycler.layoutManager = LinearLayoutManager(requireContext())

        return layout
    }

}

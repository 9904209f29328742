package tasks

import app.invites.ContactsFragment
import sorting.ContactComparator

/**
 * kind 1 (the only one): reloads the contacts list of a ContactsFragment. Runs on the fragment's
 * background thread; the list is shown on the main thread.
 */
class GetContactsRunnable(private val fragment: ContactsFragment, private val kind: Int) : Runnable {
    override fun run() {
        val contacts = fragment.contactRepository.getContacts().sortedWith(ContactComparator())
        fragment.activity?.runOnUiThread {
            if (!fragment.isAdded) return@runOnUiThread
            fragment.contactAdapter.setContacts(contacts)
            fragment.contactAdapter.notifyDataSetChanged()
            fragment.loadedSwitcher.displayedChild = if (contacts.isEmpty()) 0 else 1
        }
    }
}

/*
 * Main-thread step that reloads favourites into the adapter, shows switcher child 1 when any exist
 * and child 0 otherwise, and always hides the no-results layout.
 */
package app.invites

import android.view.View
import com.fenvotor.saltim.db.Contact

class FavouritesRefreshRunnable(private val fragment: FavouritesFragment): Runnable {
    override fun run() {
        fragment.contactAdapter.setContacts(fragment.contactRepository.getFavourites() as List<Contact>)

        fragment.loadedSwitcher.displayedChild =
            if (fragment.contactAdapter.contacts.isNotEmpty()) 1 else 0

        fragment.noResultsLayout2.visibility = View.GONE
    }
}

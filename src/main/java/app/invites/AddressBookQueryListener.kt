package app.invites

import androidx.appcompat.widget.SearchView

import timber.log.Timber

/**
 * Listen to the user searching for a term, and filter on the contact list.
 */
class AddressBookQueryListener(private val addressBookFragment: AddressBookFragment) :
    SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        Timber.d("onQueryTextSubmit: $query")
        // Returning true stops the SearchView from running its default submit action.
        return true
    }

    /**
     * Every page must be a BaseContactFragment or this cast throws.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        // Get the fragment shown on the current page
        val fragment = addressBookFragment.fragmentPagerAdapter.getItem(
            addressBookFragment.fragmentPager.getCurrentItem()) as BaseContactFragment
        // Let the fragment know of new text. A menu rebuilt before the pager has attached its pages
        // restores the search text into a page that has no contacts yet.
        if (fragment.isAdded) fragment.filterContacts(newText)
        // Report the change as handled.
        return true
    }

}

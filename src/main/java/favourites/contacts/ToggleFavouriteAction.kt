package favourites.contacts

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel

/**
 * Adds [contact] to the view model's selected contacts, or removes it if it is already selected.
 */
class ToggleFavouriteAction(
    private val fragment: AddFavouritesFragment,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
        val viewModel: AddFavouritesViewModel = fragment.viewModel()
        with(viewModel.selectedContacts) {
            // Membership is decided by Contact's equals, so an equal but separate instance removes
            // the existing entry.
            if (contains(contact)) remove(contact)
            else add(contact)
        }
    }
}

package favourites.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvotor.saltim.db.Contact

/**
 * `items` content that shows the contact at the given index of [contacts].
 */
class ContactItemSlot(
    private val contacts: List<Contact>,
    private val fragment: AddFavouritesFragment
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from a list of the same size as contacts, or this lookup throws.
        val contact = contacts[index]
        fragment.ContactItem(contact)
    }
}

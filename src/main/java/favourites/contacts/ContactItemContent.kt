/*
 * Wraps a contact with its fragment, so ContactItem can be composed by invoking the object.
 */
package favourites.contacts

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.db.Contact

/**
 * Recomposes the contact item for [contact].
 */
class ContactItemContent(
    private val fragment: AddFavouritesFragment,
    private val contact: Contact
) {
    @Composable
    operator fun invoke() {
        // The fragment's ContactItem does all the rendering.
        fragment.ContactItem(contact)
    }
}

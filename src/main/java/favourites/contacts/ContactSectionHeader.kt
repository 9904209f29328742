package favourites.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * `item` content of the contact list that shows the section header for [label].
 */
class ContactSectionHeader(private val fragment: AddFavouritesFragment, private val label: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The LazyItemScope is unused, so the header looks the same wherever the list places it.
        fragment.SectionHeader(label)
    }
}

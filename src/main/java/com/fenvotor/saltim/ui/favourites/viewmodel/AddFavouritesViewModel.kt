package com.fenvotor.saltim.ui.favourites.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.db.Contact
import repositories.ContactRepository

/**
 * The add-favourites screen: the contacts, the ones ticked as favourites (at first the current
 * favourites) and the search text. Saving makes the ticked contacts the favourites.
 */
class AddFavouritesViewModel(private val contactRepository: ContactRepository) : ViewModel() {

    /** Loaded once; the ticked contacts are the same objects, as the toggle compares by identity. */
    val contacts: List<Contact> = contactRepository.getContacts()

    val selectedContacts = mutableStateListOf<Contact>().apply { addAll(contacts.filter { it.favourite }) }

    val searchText = mutableStateOf("")

    /** The contacts whose name contains the search text, ignoring case. */
    fun visibleContacts(): List<Contact> {
        val query = searchText.value.trim()
        return if (query.isEmpty()) contacts
        else contacts.filter { it.name?.contains(query, ignoreCase = true) == true }
    }

    /** Stores a changed favourite mark of each contact. */
    fun save() {
        val changed = contacts.filter { it.favourite != (it in selectedContacts) }
        changed.forEach { it.favourite = it in selectedContacts }
        if (changed.isNotEmpty()) contactRepository.dao.updateInTx(changed)
    }
}

/*
 * Builds the add-favourites screen in Compose inside a ComposeView, reading from and writing to
 * AddFavouritesViewModel. The view model holds the search text, the visible contacts and the
 * selected contacts. The screen groups the visible contacts into sections by initial letter, and
 * each row reads whether it is ticked from the view model. The tick action calls save() before
 * leaving, while the back button leaves without saving. The activity's action bar is hidden while
 * this fragment is resumed and shown again when it pauses.
 */
package favourites.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelLazy
import app.invites.BaseFragment
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel

/**
 * The add-favourites screen, opened from the favourites tab: the contacts under their initial
 * letters, each ticked when it is a favourite. Tapping a contact ticks or unticks it; the tick
 * button saves the ticks as the favourites and goes back, the back button goes back without
 * saving. The search button filters the list by name.
 */
class AddFavouritesFragment : BaseFragment() {

    /**
     * The view model is kept in this fragment's own ViewModelStore, so every call of viewModel()
     * returns the same instance, and it outlives configuration changes. It is created on first
     * use.
     */
    private val viewModelLazy = ViewModelLazy(
        AddFavouritesViewModel::class, { viewModelStore }, { defaultViewModelProviderFactory }, { defaultViewModelCreationExtras }
    )

    fun viewModel(): AddFavouritesViewModel = viewModelLazy.value

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // The composition is disposed when the view's lifecycle owner is destroyed, not merely
            // when the ComposeView is detached from its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { MaterialTheme { Screen() } }
        }

    /** The screen draws its own top bar in place of the activity's. */
    override fun onResume() {
        // The bar is hidden on every resume and shown on every pause, so it comes back whenever
        // another screen covers this one.
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }

    override fun onPause() {
        super.onPause()
        (activity as? AppCompatActivity)?.supportActionBar?.show()
    }

    @Composable
    private fun Screen() {
        val viewModel = viewModel()
        // Controls whether a search field replaces the title. The value is remembered only within
        // this composition, so it starts as false again when the view is rebuilt.
        val searching = remember { mutableStateOf(false) }
        Scaffold(
            topBar = {
                TopAppBar(
                    backgroundColor = colorResource(R.color.primary),
                    contentColor = Color.White,
                    title = {
                        if (searching.value) {
                            TextField(
                                value = viewModel.searchText.value,
                                onValueChange = { viewModel.searchText.value = it },
                                placeholder = { Text(stringResource(R.string.search)) },
                                singleLine = true
                            )
                        } else {
                            Text(stringResource(R.string.favourites))
                        }
                    },
                    navigationIcon = {
                        if (searching.value) {
                            // Leaving search also empties the search text, so the name filter
                            // stops applying.
                            IconButton(onClick = {
                                searching.value = false
                                viewModel.searchText.value = ""
                            }) { BackButtonIconAlt() }
                        } else {
                            IconButton(onClick = NavigateBackAction(this)) { BackButtonIcon() }
                        }
                    },
                    actions = {
                        if (!searching.value) {
                            // The search button is shown only outside search. The tick button
                            // after it is always shown, and it saves through the view model before
                            // going back.
                            IconButton(onClick = SetStateTrueAction(searching)) { SearchIcon() }
                        }
                        IconButton(onClick = {
                            viewModel.save()
                            requireActivity().onBackPressed()
                        }) { TickIcon() }
                    }
                )
            }
        ) { padding ->
            val sections = viewModel.visibleContacts().groupBy { initialOf(it) }
            // groupBy keeps sections in the order each letter first appears, so the section order
            // follows visibleContacts, not the alphabet. Each section adds one header item, then
            // one item per contact.
            LazyColumn(Modifier.padding(padding)) {
                sections.forEach { (label, contacts) ->
                    item { ContactSectionHeader(this@AddFavouritesFragment, label)(this) }
                    items(contacts.size) { index -> ContactItemSlot(contacts, this@AddFavouritesFragment)(this, index) }
                }
            }
        }
    }

    /** A contact's row: its name, and whether it is ticked. Tapping toggles the tick. */
    @Composable
    fun ContactItem(contact: Contact) {
        // Membership relies on Contact's equals, so the selected set must hold contacts that
        // compare equal to the listed ones.
        val ticked = contact in viewModel().selectedContacts
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = ToggleFavouriteAction(this, contact))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label falls back from name to jid to an empty string, so a contact with neither
            // still gets a row.
            Text(contact.name ?: contact.jid ?: "", Modifier.weight(1f))
            Image(
                painter = painterResource(if (ticked) R.drawable.favourite_true else R.drawable.favourite_false),
                contentDescription = if (ticked) "Favourite" else "Not a favourite"
            )
        }
    }

    @Composable
    fun SectionHeader(text: String) {
        // The header background is the primary colour at 10% opacity, which sets headers apart
        // from contact rows.
        Text(
            text,
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.primary).copy(alpha = 0.1f))
                .padding(horizontal = 16.dp, vertical = 4.dp),
            fontWeight = FontWeight.Bold
        )
    }

    /** The letter a contact is listed under: its name's first letter, or "#" for any other start. */
    private fun initialOf(contact: Contact): String {
        // The name is trimmed first so leading spaces don't count. For example, "  anna" gives
        // "A", while "1stop", a blank name or a null name give "#". Letters outside A to Z, such
        // as "é", get a section of their own.
        val first = contact.name?.trim()?.firstOrNull()?.uppercaseChar()
        return if (first != null && first.isLetter()) first.toString() else "#"
    }
}

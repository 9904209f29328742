/*
 * Provides search for a contact-picking screen. onCreateOptionsMenu styles a toolbar SearchView
 * and calls filterContacts on every text change. filterContacts narrows either the earlier
 * filtered list or the repository's contacts plus recent contacts to names containing the query,
 * ignoring case. It hands the matches to the SelectableContactAdapter built by createAdapter. The
 * adapter, repository, filtered list and no-results layout are inherited shared state, and
 * onCreate must enable the options menu or the search view never exists.
 */
package com.fenvotor.saltim.ui.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import app.broadcast.ContactAdapter;
import app.broadcast.SelectableContactAdapter;
import app.invites.ContactSelectionHandler;

import com.cascade.secure.R;
import com.fenvotor.saltim.db.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectorFragment extends ContactSelectionHandler {

    @Override
    public final void filterContacts(String query) {
        ArrayList<Contact> fcs = new ArrayList<>();
        List<Contact> initialContacts = contactRepository.getContacts();
        // Recent contacts are appended to the list returned by getContacts, so a contact held in
        // both may appear twice in the results.
        initialContacts.addAll(contactRepository.getRecentContacts());
        // A non-empty filteredContacts takes precedence, so searching narrows that list; null or
        // empty falls back to the combined repository list.
        List<Contact> contacts = (filteredContacts != null && !filteredContacts.isEmpty()) ? filteredContacts : initialContacts;

        for (Contact contact : contacts) {
            // Contacts with a null or empty name are never matched. The startsWith test is covered
            // by contains: query "AN" matches "Daniel" because both sides are lowercased.
            if (contact.getName() != null && !contact.getName().isEmpty()) {
                if(contact.getName().toLowerCase().startsWith(query.toLowerCase()) || contact.getName().toLowerCase().contains(query.toLowerCase()))
                {
                    fcs.add(contact);
                }
            }
        }
        // With no match the adapter keeps its previous contents and only the no-results layout is
        // shown. An empty query matches every named contact, since contains("") is true.
        if(!fcs.isEmpty()) {
            contactAdapter.setContacts(fcs);
            contactAdapter.notifyDataSetChanged();
            noResultsLayout.setVisibility(View.GONE);
        }
        else {
            noResultsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final ContactAdapter createAdapter()
    {
        return new SelectableContactAdapter(getActivity());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu, so the search view is
        // never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already placed in the menu, so only the items inflated next
        // remain.
        menu.clear();

        inflater.inflate(R.menu.menu_toolbar_contact_select, menu);

        // Setup the search view

        MenuItem searchItem = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView)searchItem.getActionView();
        if (searchView != null)
        {
            ImageView cancelIcon = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            cancelIcon.setImageResource(R.drawable.ic_clear);
            cancelIcon.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.secondaryLight), PorterDuff.Mode.SRC_IN);

            EditText et = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            et.setTextColor(getResources().getColor(R.color.white));
            et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            // Walks SearchView's internal child views by position to reach its text field; if that
            // layout differs, the casts throw ClassCastException.
            LinearLayout searchPlate = (LinearLayout) searchView.getChildAt(0);
            LinearLayout searchPlateLinearLayout = (LinearLayout) searchPlate.getChildAt(2);
            LinearLayout editLayout = (LinearLayout) searchPlateLinearLayout.getChildAt(1);
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) editLayout.getChildAt(0);

            searchText.setHint(getString(R.string.search) + "...");

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering runs on every keystroke; returning false leaves default handling
                    // to the SearchView.
                    filterContacts(newText);
                    return false;
                }
            });
        }
    }

}

package app.invites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.broadcast.ContactAdapter;
import app.broadcast.ContactIndexAdapter;
import app.misc.FoundInviterEvent;
import app.misc.InviteStateEvent;
import app.misc.StabilityMarker;
import calls.events.actions.GroupUpdatedEvent;

import com.cascade.secure.R;
import com.fenvotor.saltim.db.Contact;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import preferences.PreferenceService;
import repositories.ContactRepository;

/**
 * Base of the contact pickers: the list of contacts (with the recent ones), filtered by the
 * subclass, kept current while invites and groups change, and a prompt to the pending invites once
 * the user's inviter was found. Subclasses make the adapter and filter.
 */
public abstract class ContactSelectionHandler extends BaseFragment
        implements ContactAdapter.ContactClickListener, ContactIndexAdapter.ContactIndexListener {

    /** Injected. */
    public ContactRepository contactRepository;
    public PreferenceService preferenceService;

    /**
     * The contacts a picker offers (the invite selectors set them): shown instead of the
     * repository's when set, and searched when set and not empty; null for all contacts.
     */
    public List<Contact> filteredContacts;

    public ContactAdapter contactAdapter;
    public View noResultsLayout;
    public ViewSwitcher loadedSwitcher;
    public AlertDialog dialog;

    public abstract void filterContacts(String query);

    public abstract ContactAdapter createAdapter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactAdapter = createAdapter();
        contactAdapter.listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        loadedSwitcher = view.findViewById(R.id.loaded_switcher);
        noResultsLayout = view.findViewById(R.id.no_results_layout);
        RecyclerView list = view.findViewById(R.id.contact_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(contactAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        refreshContacts();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        if (dialog != null) dialog.dismiss();
        super.onStop();
    }

    /**
     * Shows the picker's contacts when set, else the contacts, then the recent ones, as the
     * repository has them now. Callable before the view exists (then only the adapter changes).
     */
    public void refreshContacts() {
        List<Contact> contacts = filteredContacts;
        if (contacts == null) {
            contacts = contactRepository.getContacts();
            contacts.addAll(contactRepository.getRecentContacts());
        }
        contactAdapter.setContacts(contacts);
        contactAdapter.notifyDataSetChanged();
        if (loadedSwitcher != null) loadedSwitcher.setDisplayedChild(contacts.isEmpty() ? 0 : 1);
    }

    /** A tap on a contact: subclasses that pick contacts act on it; here nothing happens. */
    @Override
    public void onContactClick(Contact contact) {
    }

    /** The invites changed (sticky). */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(StabilityMarker event) {
        EventBus.getDefault().removeStickyEvent(event);
        refreshContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdatedEvent event) {
        refreshContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InviteStateEvent event) {
        refreshContacts();
    }

    /** The user's inviter was found (sticky): offers the pending invites, once. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(FoundInviterEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.invite_received_title)
                .setMessage(R.string.invite_received_message)
                .setPositiveButton(R.string.pending, new OpenPendingInvitesListener(this))
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogShowListener(this));
        dialog.show();
    }
}

/*
 * Lets the user pick contacts to add to a conference call and posts the selection on the default
 * EventBus as a MemberList. It leaves out contacts already in the call, using the JID-keyed map
 * passed in as "CONFERENCE_MEMBERS". It then caps the selection so the call stays at 15 people or
 * fewer. The base class's selection model and contact fragment are filled with the same filtered
 * list before the UI is first synced.
 */
package com.fenvotor.saltim.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.cascade.secure.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvotor.saltim.db.Contact;

import calls.events.actions.MemberList;

import app.messaging.MpopService;

import app.ui.callbacks.ConferenceInviteSelectorActivityBase;

import repositories.ContactRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConferenceInviteSelectorActivity extends ConferenceInviteSelectorActivityBase {
    public static final int DEFAULT_INDEX = 0;
    public MpopService contactSource;
    public FloatingActionButton inviteButton;
    public ContactRepository contactRepository;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inviteButton = findViewById(R.id.button_invite);

        final Map members = (Map) getIntent().getSerializableExtra("CONFERENCE_MEMBERS");

        this.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts the current selection and closes the screen right away; the receiver of
                // MemberList does the inviting.
                org.greenrobot.eventbus.EventBus.getDefault().post(new MemberList(selectionModel.getSelectedContacts()));
                finish();
            }
        });

        List<Contact> contacts = contactRepository.getContacts();
        List<Contact> filteredContacts = new ArrayList<>();

        // When MPop is enabled, a contact counts as present if any of its JIDs, or its main JID,
        // is a key in members. Otherwise only the main JID is checked.
        if (contactSource.isMPopEnabled()) {

            for (Contact contact : contacts) {
                boolean inConference = false;

                for (String jid : contact.getJids()) {
                    if (members.containsKey(jid)) {
                        inConference = true;
                        break;
                    }
                }

                if (members.containsKey(contact.getJid())) {
                    inConference = true;
                }

                if (!inConference) {
                    filteredContacts.add(contact);
                }
            }

        } else {

            for (Contact contact : contacts) {
                if (!members.containsKey(contact.getJid())) {
                    filteredContacts.add(contact);
                }
            }
        }


        // Leaves room up to 15 participants in total. For example, with 4 current members, up to
        // 11 can be picked; with 15 or more, the cap is zero or negative.
        this.selectionModel.maxSelection = 15 - members.size();
        this.selectionModel.setContacts(filteredContacts);
        this.selectionModel.mode = 4;
        // The fragment gets the same list the model holds, so what is shown matches what can be
        // selected.
        this.contactSelectorFragment.filteredContacts = filteredContacts;
        this.contactSelectorFragment.refreshContacts();

        // Syncs the invite bar and limit info once at start, before any selection change triggers
        // it.
        updateSelectionUi();
    }

    @Override
    public final void updateSelectionUi() {
        this.setSelectedMembers(this.selectionModel.getSelectedContacts());
        // The invite layout shows only while at least one contact is selected.
        if (getSelectedMembers().size() > 0) {
            findViewById(R.id.inviteLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.inviteLayout).setVisibility(View.GONE);
        }

        updateInfoBarForLimit();
    }

    @Override
    public final void onSelectionLimitReached(int n) {

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }
}

/*
 * Lets the user pick contacts to add to an existing group. It reads the group's id from the
 * "GROUP" extra and loads the group's members from the database. Members who have left are not
 * counted, so they can be invited again. Contacts become selectable only if they are not current
 * members and can receive messages or are a service. The invite button's listener gets the group
 * id to act on the selection.
 */
package com.fenvotor.saltim.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.cascade.secure.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvotor.saltim.db.AppDatabase;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.db.Group2;
import com.fenvotor.saltim.db.GroupMember;
import com.fenvotor.saltim.db.GroupMemberDao;

import java.util.ArrayList;
import java.util.List;

import app.ui.callbacks.GroupInviteClickListener2;
import app.ui.callbacks.GroupInviteSelectorActivityBase;

import repositories.ContactRepository;
import repositories.GroupRepository;

import timber.log.Timber;

public class GroupInviteSelectorActivity extends GroupInviteSelectorActivityBase {
    
    public FloatingActionButton inviteButton;
    public GroupRepository groupRepository;
    public ContactRepository contactRepository;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inviteButton = findViewById(R.id.button_invite);

        String groupId = getIntent().getStringExtra("GROUP");

        Group2 group = null;

        // The group stays null when no "GROUP" extra was passed.
        if (groupId != null) group = groupRepository.getGroup(groupId);

        findViewById(R.id.message_action_switcher).setVisibility(View.GONE);

        inviteButton.setOnClickListener(new GroupInviteClickListener2(this, groupId));


        // Loads every member row for this group, including members who have left; the loop below
        // drops those.
        org.greenrobot.greendao.query.QueryBuilder<GroupMember> queryBuilder = AppDatabase.getGroupMemberDao().queryBuilder();
        org.greenrobot.greendao.query.WhereCondition groupCondition = GroupMemberDao.Properties.Group_id.eq(group.getId());
        queryBuilder.where(groupCondition);
        List<GroupMember> currentMembers = queryBuilder.list();

        ArrayList<String> currentJids = new ArrayList<String>();

        for (GroupMember member : currentMembers) {
            if (!member.getHasLeft()) {
                currentJids.add(member.getJid());
            }
        }

        List<Contact> contacts = contactRepository.getContacts();

        ArrayList<Contact> filteredContacts = new ArrayList<>();
        ArrayList<Contact> unselectableContacts = new ArrayList<>();

        for (Contact contact : contacts) {
            // A contact is offered only when its main JID is not already an active member and it
            // either has messaging capability or is a service; all others go into
            // unselectableContacts.
            if (!currentJids.contains(contact.getJid()) && (contact.hasMessagesCapability() || contact.getService())) {
                filteredContacts.add(contact);
            } else {
                unselectableContacts.add(contact);
            }
        }

        // This subtracts the current member count. For example, 20
        // current members give 55.
        this.selectionModel.maxSelection = 75 - currentJids.size();
        // Passes a copy, so later changes to the fragment's list do not change filteredContacts.
        this.contactSelectorFragment.filteredContacts = new ArrayList<>(filteredContacts);
        this.contactSelectorFragment.refreshContacts();

        updateInfoBarForLimit();
    }

    @Override
    public final void updateSelectionUi() {
        this.setSelectedMembers(this.selectionModel.getSelectedContacts());
        // Shows the invite layout only while at least one contact is selected, then refreshes the
        // limit info.
        findViewById(R.id.inviteLayout).setVisibility(this.selectionModel.getSelectedContacts().size() > 0 ? View.VISIBLE : View.GONE);

        updateInfoBarForLimit();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the Up button is handled: it closes the screen and returns true. Other items return
        // false.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                Timber.d("Closing Group Info Activity because of up button press");
                finish();
                return true;
        }

        return false;
    }
}

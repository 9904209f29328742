/*
 * Turns the contact list into a multi-select picker with favourites shown as a block at the top.
 * The chosen contacts sit in one set shared by all rows; tapping a row toggles its contact,
 * subject to maxSelection and to mode-specific capability checks, then redraws every row and
 * notifies selectionListener. favouriteCount marks where the favourites block ends: rows before it
 * carry the Favourites title, and the row at that index opens the alphabetical section. mode also
 * decides which rows are hidden when bound, by call or message capability.
 */
package app.broadcast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cascade.secure.R;
import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import config.PortalConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class SelectableContactAdapter extends ContactAdapter {

    /**
     * A hash set, so each contact is held at most once and selection order is lost. Membership
     * depends on Contact's equals and hashCode.
     */
    public final HashSet<Contact> selected;
    public SelectionListener selectionListener;
    /**
     * -1 is the default with no hiding and no capability check; 0, 1 and 4 change which rows show
     * and what may be selected.
     */
    public int mode = -1;
    /**
     * Integer.MAX_VALUE means no practical limit until a caller lowers it.
     */
    public int maxSelection;
    /**
     * Number of leading rows treated as favourites; it must match how many favourites sit at the
     * front of contacts, or the Favourites title covers the wrong rows.
     */
    public int favouriteCount;

    public SelectableContactAdapter(FragmentActivity context) {
        super(context);

        // Counted before any contacts are loaded; setContacts and refresh recount it.
        favouriteCount = SaltIMApplication.getInstance().contactRepository.getFavourites().size();
        selected = new HashSet<>();
        maxSelection = Integer.MAX_VALUE;
    }

    @Override
    public final void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        List<Contact> favourites = SaltIMApplication.getInstance().contactRepository.getFavourites();
        // Counts only favourites present in the given list, so favouriteCount never exceeds its
        // size; e.g. 5 favourites of which 3 are in the list gives 3. The list is not reordered,
        // so those favourites must already be at its front.
        int favCnt = 0;
        for ( Contact cont : favourites ) {
            if ( contacts.contains(cont) )
                favCnt++;
        }
        favouriteCount = favCnt;
        this.notifyDataSetChanged();
    }

    @Override
    public final void refresh() {
        // Favourites go first so they fill the top block. favouriteCount is recounted from them
        // here.
        final List<Contact> allContacts = SaltIMApplication.getInstance().contactRepository.getFavourites();
        favouriteCount = allContacts.size();
        allContacts.addAll(SaltIMApplication.getInstance().contactRepository.getContacts());
        this.contacts = allContacts;
        this.notifyDataSetChanged();
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the selection.
     */
    public final ArrayList<Contact> getSelectedContacts() {
        ArrayList<Contact> ret = new ArrayList<>();
        ret.addAll(selected);
        return ret;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
        final Contact cont = contacts.get(position);
        if (cont == null)
            return;

        String title = null;
        boolean showHeader = false;

        // With favouriteCount 2, rows 0 and 1 carry the Favourites title but only row 0 shows it;
        // row 2 always shows its own upper-cased first letter; from row 3 on the letter header
        // appears only when the first letter changes from the previous row, ignoring case.
        if ( favouriteCount > position ) {
            title = SaltIMApplication.getInstance().getApplicationContext().getString(R.string.favourites);
            if (0 == position)
                showHeader = true;
            else
                showHeader = false;
        }
        else if ( position == favouriteCount ) {  // Add Favourites separator
            title = String.valueOf(cont.getName().charAt(0)).toUpperCase();
            showHeader = true;
        }
        else {
            title = String.valueOf(cont.getName().charAt(0)).toUpperCase();
            Contact previousContact = contacts.get(position - 1);

            if ( previousContact == null || previousContact.getName() == null || previousContact.getName().isEmpty() ||
                 String.valueOf(previousContact.getName().charAt(0)).equalsIgnoreCase(String.valueOf(cont.getName().charAt(0))) ) {
                showHeader = false;
            }
            else {
                showHeader = true;
            }
        }

        if (rawHolder instanceof ContactViewHolder)
            ((ContactViewHolder) rawHolder).update( cont, showHeader, title );
        else
            ((BindableHolder<Contact>) rawHolder).bind( title, showHeader, cont );
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use row_contact_selectable, so the inherited ContactViewHolder constructor also
        // finds its views in this layout.
        return new SelectableViewHolder(inflater.inflate(R.layout.row_contact_selectable, parent, false));
    }

    public interface SelectionListener {
        void onSelectionChanged();
        void onSelectionLimitReached(int maxSelected);
    }

    /**
     * Reuses the ContactViewHolder binding and adds a checkbox, per-mode row hiding and
     * tap-to-toggle selection.
     */
    public final class SelectableViewHolder extends ContactViewHolder {

        public final CheckBox checkBox;
        public final ConstraintLayout contactLayout;
        public final AvatarViewGroup avatar2;
        public final TextView headerTitle2;

        public SelectableViewHolder(final View itemView) {
            super(itemView);

            this.checkBox = itemView.findViewById(R.id.contactCheckBox);
            // The checkbox only mirrors the selection; taps go to the row container so that
            // onClick runs.
            this.checkBox.setClickable(false);
            this.avatar2 = itemView.findViewById(R.id.avatar);
            this.contactLayout = itemView.findViewById(R.id.contact_layout);
            this.contactLayout.setVisibility(View.VISIBLE);
            // Points at this same holder, so the overriding onClick below receives the tap.
            this.contactLayout.setOnClickListener(this);
            this.headerTitle2 = itemView.findViewById(R.id.header_title);

            if (PortalConfig.getProfileName().equals("ENVESTNET"))
                headerTitle2.setTextColor(ContextCompat.getColor(SaltIMApplication.getInstance().getApplicationContext(), R.color.accent_envestnet));
            else if  (PortalConfig.getProfileName().equals("WABASH"))
                headerTitle2.setTextColor(ContextCompat.getColor(SaltIMApplication.getInstance().getApplicationContext(), R.color.accent_wabash));

        }

        @Override
        public final void bind(String title, boolean showHeader,
                         Contact obj) {
            update(obj, showHeader, title);
        }

        @Override
        public final void update(Contact cont, boolean showHeader, String title) {
            // The parent sets the name, avatar and header text before the per-mode checks below.
            super.update(cont, showHeader, title);

            boolean showContact = true;
            // Reset first because a recycled holder may have been hidden for an earlier contact.
            contactLayout.setVisibility(View.VISIBLE);

            // Modes 1 and 4 hide contacts without call capability; mode 0 hides those with neither
            // message capability nor the service flag; -1 and any other value show every row.
            switch ( mode ) {
                case -1: // Default
                    break;

                case 1:
                    if (!cont.hasCallsCapability()) {
                        contactLayout.setVisibility(View.GONE);
                        showContact = false;
                    }
                    break;
                case 4:
                    if (!cont.hasCallsCapability()) {
                        contactLayout.setVisibility(View.GONE);
                        showContact = false;
                    }
                    break;
            case 0:
                    if (!cont.hasMessagesCapability() && !cont.getService()) {
                        contactLayout.setVisibility(View.GONE);
                        showContact = false;
                    }
                    break;
            }

            // A hidden row still shows its section header, so the section keeps one.
            if (showHeader)
                headerTitle2.setVisibility(View.VISIBLE);
            else
                headerTitle2.setVisibility(View.GONE);

            // Since every tap rebinds all rows, this keeps each checkbox in step with the shared
            // set.
            checkBox.setChecked( selected.contains(cont) );
            avatar2.setContact(cont);
        }

        @Override
        public final void onClick(View v) {
            final Contact cont = contact;
            // Tapping a selected contact always removes it, even when the limit has been reached.
            if ( selected.contains(cont) )
                selected.remove(cont);
            else {
                // With maxSelection 3 and three chosen, a fourth tap only reports the limit and
                // skips both the redraw and the change callback.
                if ( selected.size() >= maxSelection ) {
                    selectionListener.onSelectionLimitReached( maxSelection );
                    return;
                }
                else {
                    // Modes other than 1 and 4 add the contact without any capability check.
                    switch ( mode ) {
                        default:
                            selected.add(cont);
                            break;

                        case 0:
                            selected.add(cont);
                            break;
                    // The first contact is added freely. With one already chosen, the new one is
                    // added only if both support conference calls; otherwise a short or long
                    // message names whichever lacks it. With two or more chosen, the new contact
                    // alone must support them.
                    case 1:
                        if (selected.size() > 0 && !cont.hasConferenceCallsCapability()) {
                            Toast.makeText(SaltIMApplication.getInstance().getApplicationContext(), cont.getName() + " " + SaltIMApplication.getInstance().getApplicationContext().getString(R.string.does_not_support_conf_calls_short), Toast.LENGTH_SHORT).show();
                        } else if (selected.size() == 1 ){
                            for (Contact id: selected) {
                                if (!id.hasConferenceCallsCapability()) {
                                    Toast.makeText(SaltIMApplication.getInstance().getApplicationContext(), id.getName() + " " + SaltIMApplication.getInstance().getApplicationContext().getString(R.string.does_not_support_conf_calls_long), Toast.LENGTH_SHORT).show();
                                } else {
                                    selected.add(cont);
                                }
                            }
                        }
                        else{
                            selected.add(cont);
                        }
                        break;
                    // Accepts only contacts that support conference calls, even as the first
                    // choice.
                    case 4:
                        if (cont.hasConferenceCallsCapability()) {
                            selected.add(cont);
                        } else {
                            Toast.makeText(SaltIMApplication.getInstance().getApplicationContext(), cont.getName() + " " + SaltIMApplication.getInstance().getApplicationContext().getString(R.string.does_not_support_conf_calls_short), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }

            // Every row is rebound so that all checkboxes match the set.
            SelectableContactAdapter.this.notifyDataSetChanged();
            getSelectedContacts();
            // Reached after every removal and every add attempt that passed the limit check,
            // including mode checks that added nothing.
            selectionListener.onSelectionChanged();
        }
    }
}

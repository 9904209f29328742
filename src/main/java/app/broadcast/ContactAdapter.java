/*
 * Shows contacts in a RecyclerView, one row per contact, with a letter header above the first
 * contact of each run of names sharing a first letter. The list is either handed in through
 * setContacts or reloaded from the application's contact repository by refresh; both replace the
 * whole list and redraw every row. Every row is built from the header_contact layout as a
 * ContactViewHolder, which shows the header, name and avatar and passes row taps to the adapter's
 * listener field.
 */
package app.broadcast;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cascade.secure.R;
import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import config.PortalConfig;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {

   /**
    * Created once from the context given to the constructor and reused for every row.
    */
   public final LayoutInflater inflater;

   /**
    * Null until set; getItemCount treats null as an empty list. The adapter holds the caller's
    * list itself, so later changes to it show only after a notify call.
    */
   public List<Contact> contacts;

    /**
     * Read by each row when it is tapped, so it must be assigned before any row can be clicked.
     */
    public ContactClickListener listener;

    public ContactAdapter(ContextWrapper context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

    /**
     * Sets the list of contacts.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        // The whole list may have changed, so every row is rebound rather than a single range.
        this.notifyDataSetChanged();
    }

    /** Refresh contacts list. */
    public void refresh() {
        contacts = SaltIMApplication.getInstance().contactRepository.getContacts();
        this.notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        // Uses the contact's own id as the stable item id when the list has entries; an empty list
        // falls back to the base RecyclerView value.
        return ( contacts.size() > 0 ? contacts.get(position).getId() : super.getItemId(position) );
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
        final Contact cont = contacts.get(position);
        // A null entry leaves the recycled row showing whatever it was last bound to.
        if (cont == null)
            return;

        // The first row always starts a section. A later row gets a header only when the previous
        // contact has a non-empty name whose first letter differs, ignoring case; e.g. "anna" then
        // "Ben" shows "B", while "Adam" then "anna" shows none.
        boolean showHeader = false;
        if ( 0 == position )
            showHeader = true;
        else {
            Contact previousContact = contacts.get(position - 1);

            if (previousContact == null || previousContact.getName() == null || previousContact.getName().isEmpty() ||
                String.valueOf(previousContact.getName().charAt(0)).equalsIgnoreCase(String.valueOf(cont.getName().charAt(0))))
                showHeader = false;
            else
                showHeader = true;
        }

        // This class's onCreateViewHolder makes ContactViewHolder rows; the other branch serves
        // holders from subclasses that implement BindableHolder. Both get the upper-cased first
        // letter as the header title.
        if (rawHolder instanceof ContactViewHolder)
            ((ContactViewHolder) rawHolder).update(cont, showHeader, String.valueOf(cont.getName().charAt(0)).toUpperCase());
        else
            ((BindableHolder<Contact>) rawHolder).bind( String.valueOf(cont.getName().charAt(0)).toUpperCase(), showHeader, cont );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(inflater.inflate(R.layout.header_contact, parent, false));
    }

    /**
     * Lets a holder take the header title, whether to show it, and the contact to display.
     */
    public interface BindableHolder<T> {
        void bind(String title, boolean showHeader, Contact obj);
    }

    public interface ContactClickListener {
        void onContactClick(Contact cont);
    }

    /**
     * Class defining all the view objects in a contact row.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements BindableHolder<Contact>, View.OnClickListener {

        public final TextView headerTitle;
        public final TextView rowTitle;
        public final AvatarViewGroup avatar;

        public Contact contact;

        /**
         * Taps are taken by the contact_layout container, not the whole item view. The header
         * colour changes only for two specific portal profile names; other profiles keep the
         * layout's colour.
         */
        public ContactViewHolder(final View itemView) {
            super(itemView);

            this.headerTitle = itemView.findViewById(R.id.header_title);

            ConstraintLayout contactLayout = itemView.findViewById(R.id.contact_layout);
            contactLayout.setOnClickListener(this);

            this.rowTitle = itemView.findViewById(R.id.row_title);
            this.avatar = itemView.findViewById(R.id.avatar);

            if (PortalConfig.getProfileName().equals("ENVESTNET"))
                headerTitle.setTextColor(ContextCompat.getColor(SaltIMApplication.getInstance().getApplicationContext(), R.color.accent_envestnet));
            else if  (PortalConfig.getProfileName().equals("WABASH"))
                headerTitle.setTextColor(ContextCompat.getColor(SaltIMApplication.getInstance().getApplicationContext(), R.color.accent_wabash));

        }

        @Override
        public void bind(String title, boolean showHeader,
                         Contact obj) {
            // Only reorders the arguments for update.
            update(obj, showHeader, title);
        }

        public void update(Contact cont, boolean showHeader, String title) {
            contact = cont;

            // A null or empty title hides the header even when showHeader is true.
            if (showHeader && title != null && !title.isEmpty()){
                headerTitle.setText(title);
                headerTitle.setVisibility(View.VISIBLE);
            }
            else {
                headerTitle.setVisibility(View.GONE);
            }

            rowTitle.setText(cont.getName());
            avatar.setContact(cont);
        }

        @Override
        public void onClick(View v) {
            // Sends the contact last bound to this holder, so after recycling a tap reports the
            // row's current contact.
            listener.onContactClick(contact);
        }
    }
}

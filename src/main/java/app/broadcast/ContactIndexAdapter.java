/*
 * Lists contacts in a RecyclerView with a single-letter header over the first contact of each
 * first-letter group. Callers fill the public contacts field directly, with no setter, so they
 * must call a notify method themselves after changing it. Each row is an IndexViewHolder built
 * from the header_contact layout that shows only the name, and a tap on the name hands the bound
 * contact to the listener through a ContactSelectionHandler cast.
 */
package app.broadcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cascade.secure.R;
import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;

import app.invites.ContactSelectionHandler;
import config.PortalConfig;

import java.util.List;

/** Description: row adapter defining the contact row, indexed by alphabet.
 */
public final class ContactIndexAdapter extends RecyclerView.Adapter {

   public final LayoutInflater inflater;

   public List<Contact> contacts;

   /**
    * This interface declares no methods; onClick casts the stored object to
    * ContactSelectionHandler, so it must implement that type or the tap throws ClassCastException.
    */
   public ContactIndexListener listener;

   public ContactIndexAdapter(FragmentActivity context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public final int getItemCount() {
      return contacts != null ? contacts.size() : 0;
   }

   @Override
   public final void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
      // Both first letters are upper-cased before comparing, so "Amy" then "alan" share "A" and
      // the second row gets no header. A previous contact that is null or has a null or empty name
      // also hides it.
      boolean showHeader = false;
      if ( 0 == position )
         showHeader = true;
      else {
         Contact cont = contacts.get(position - 1);

         if (cont == null || cont.getName() == null || cont.getName().isEmpty() ||
             String.valueOf(cont.getName().charAt(0)).toUpperCase().equals(String.valueOf(contacts.get(position).getName().charAt(0)).toUpperCase()))
            showHeader = false;
         else
            showHeader = true;
      }

      // onCreateViewHolder always makes IndexViewHolder; the IndexBindable branch covers holders
      // of other types that implement it.
      if (rawHolder instanceof IndexViewHolder)
         ((IndexViewHolder) rawHolder).bind(contacts.get(position), showHeader);
      else
         ((IndexBindable<Contact>) rawHolder).bind(contacts.get(position), showHeader);
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new IndexViewHolder(inflater.inflate(R.layout.header_contact, parent, false));
   }

   public interface IndexBindable<T> {
      void bind(T obj, boolean showHeader);
   }

   public interface ContactIndexListener {
   }

   public final class IndexViewHolder extends RecyclerView.ViewHolder implements IndexBindable<Contact>, View.OnClickListener {

      public final TextView headerTitle;
      public final TextView rowTitle;

      public Contact contact;

      public IndexViewHolder(View itemView) {
         super(itemView);

         this.headerTitle = itemView.findViewById(R.id.header_title);
         this.rowTitle = itemView.findViewById(R.id.row_title);
         // Only the name text responds to taps, not the whole row.
         rowTitle.setOnClickListener(this);

         // The header colour changes only for two specific portal profile names; other profiles
         // keep the layout's colour.
         if (PortalConfig.getProfileName().equals("ENVESTNET"))
            headerTitle.setTextColor(ContextCompat.getColor(SaltIMApplication.getInstance().getApplicationContext(), R.color.accent_envestnet));
         else if  (PortalConfig.getProfileName().equals("WABASH"))
            headerTitle.setTextColor(ContextCompat.getColor(SaltIMApplication.getInstance().getApplicationContext(), R.color.accent_wabash));
      }

      @Override public final void bind(Contact cont, boolean showHeader) {
         this.contact = cont;

         // The header shows the first character as stored, not upper-cased; e.g. the name "bea"
         // shows "b".
         if (showHeader && cont.getName() != null && ! cont.getName().isEmpty()){
            headerTitle.setText(String.valueOf(cont.getName().charAt(0)));
            headerTitle.setVisibility(View.VISIBLE);
         }
         else {
            headerTitle.setVisibility(View.GONE);
         }

         rowTitle.setText(cont.getName());
      }

      @Override
      public final void onClick(View v) {
         ((ContactSelectionHandler) listener).onContactClick(contact);
      }
   }
}

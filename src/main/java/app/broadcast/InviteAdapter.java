/*
 * Shows invites in a RecyclerView and starts an InviteStateUpdateTask with an invite's contact
 * point when one of its two buttons is pressed. getItemViewType marks incoming invites as type 1,
 * which onCreateViewHolder builds as AcceptInviteViewHolder; other invites get a plain
 * InviteViewHolder, both from the row_email_invite layout. onBindViewHolder turns the stored
 * contact point into a readable address and decides whether the alias line adds anything. The
 * invites field must be set before the list is laid out, because getItemCount and getItemViewType
 * read it directly.
 */
package app.broadcast;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cascade.secure.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvotor.saltim.db.Invite;

import app.misc.InviteStateUpdateTask;
import config.PortalConfig;

import java.util.List;

public final class InviteAdapter extends RecyclerView.Adapter{

    public List<Invite> invites;

    public final String inviteCode;

    public InviteAdapter(String inviteCode){
        this.inviteCode = inviteCode;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_email_invite, parent, false);
        // Both types share one layout; only the button actions differ.
        if(viewType == 1){
            return new AcceptInviteViewHolder(layout);
        }
        return new InviteViewHolder(layout);
    }

    @Override
    public final int getItemViewType(int position) {
        if (invites.get(position).getIncoming()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both view types because AcceptInviteViewHolder extends
        // InviteViewHolder.
        InviteViewHolder viewHolder = (InviteViewHolder)holder;
        Invite inv = invites.get(position);
        // Any such host suffix is stripped from the contact point before display.
        String domain = "@" + PortalConfig.getXmppHost();

        viewHolder.email = inv.getContact_point();
        if(inv.getIncoming()){
            viewHolder.positiveButton.setImageDrawable(viewHolder.itemView.getResources().getDrawable(R.drawable.ic_tick));
        }
        String emailText = "";
        switch (inv.getInvite_type()) {
            case 0: // EMAIL
                emailText = inv.getContact_point().replace(domain, "").replace("_at_", "@");
                break;
            case 1: // MOBILE NUMBER
                emailText = inv.getContact_point().replace(domain, "").replace("_at_mobile.no", "");
                break;
        }
        String alias = (inv.getAlias() != null ? inv.getAlias() : "");
        // If the alias already contains the displayed address, the alias line is hidden and the
        // address is drawn at 16sp in the main text colour. Otherwise the colour and pixel size
        // saved in the holder's constructor are restored, since a recycled holder may still carry
        // the larger style. An empty address always counts as contained.
        if(alias.contains(emailText)){
            viewHolder.aliasView.setVisibility(View.GONE);
            viewHolder.emailView.setTextColor(viewHolder.itemView.getResources().getColor(R.color.mainText));
            viewHolder.emailView.setTextSize(16.0F);
        } else {
            viewHolder.aliasView.setVisibility(View.VISIBLE);
            viewHolder.emailView.setTextColor(viewHolder.defaultEmailColors);
            viewHolder.emailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.defaultEmailSize);
        }
        viewHolder.aliasView.setText(alias);
        viewHolder.emailView.setText(emailText);
        // Listeners are reattached on every bind; the holder's own onClick picks the action from
        // which button was pressed.
        viewHolder.negativeButton.setOnClickListener(viewHolder);
        viewHolder.positiveButton.setOnClickListener(viewHolder);
    }

    @Override
    public final int getItemCount() {
        return invites.size();
    }

    public class InviteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public final TextView emailView;
        public final TextView aliasView;
        public final FloatingActionButton negativeButton;
        public final FloatingActionButton positiveButton;

        /**
         * Captured from the layout before any bind changes them, so onBindViewHolder can restore
         * the defaults.
         */
        private final ColorStateList defaultEmailColors;
        private final float defaultEmailSize;

        /**
         * The raw contact point of the bound invite, not the cleaned text on screen; this is what
         * the update task receives.
         */
        public String email;

        public InviteViewHolder(View viewItem){
            super(viewItem);

            emailView = itemView.findViewById(R.id.row_email);
            aliasView = itemView.findViewById(R.id.row_alias);
            defaultEmailColors = emailView.getTextColors();
            defaultEmailSize = emailView.getTextSize();

            negativeButton = itemView.findViewById(R.id.negative_button);
            positiveButton = itemView.findViewById(R.id.positive_button);
        }

        /**
         * For outgoing invites the negative button requests "revoke" and the positive button
         * starts the task with the boolean flag true; taps from any other view do nothing.
         */
        @Override
        public void onClick(View v) {
            final String action;
            switch (v.getId()){
                case R.id.negative_button:
                    action = "revoke";
                    new InviteStateUpdateTask(email, action).execute();
                    break;

                case R.id.positive_button:
                    new InviteStateUpdateTask(email, true).execute();
                    break;
            }
        }
    }

    public final class AcceptInviteViewHolder extends InviteViewHolder{

        public AcceptInviteViewHolder(View viewItem){
            super(viewItem);
            viewItem.getContext();
        }

        /**
         * Incoming invites map the two buttons to "reject" and "accept" instead.
         */
        @Override
        public final void onClick(View v){
            final String action;
            switch (v.getId()){
                case R.id.negative_button:
                    action = "reject";
                    new InviteStateUpdateTask(email, action).execute();
                    break;

                case R.id.positive_button:
                    action = "accept";
                    new InviteStateUpdateTask(email, action).execute();
                    break;
            }
        }
    }
}

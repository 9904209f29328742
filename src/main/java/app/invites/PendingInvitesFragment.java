/*
 * Shows two lists of unverified invites, those the user sent and those received, each with a card
 * that appears when its list is empty. refreshInvites reloads both lists from Invite and sets the
 * card visibility. It runs on every resume and on each invite-related EventBus event delivered on
 * the main thread. EventBus registration spans onCreate to onDestroy, so events can arrive while
 * no view exists.
 */
package app.invites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.broadcast.InviteAdapter;
import app.misc.FoundInviterEvent;
import app.misc.GuestRevokeEvent;
import app.misc.GuestUpdateEvent;
import app.misc.InviteSuccessEvent;
import app.misc.StabilityMarker;
import services.DeviceService;
import preferences.PreferenceService;
import time.DateTimeFactory;

import com.cascade.secure.R;
import com.fenvotor.saltim.db.Invite;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class PendingInvitesFragment extends BaseInviteListFragment
{
    /**
     * Not assigned here; both fields must be set before onCreateView, which reads the user and the
     * CAN_INVITE flag.
     */
    public DeviceService userRepository;
    public PreferenceService preferences;

    public CardView noPendingInvitationsCard;
    public CardView noPendingInvitesCard;
    public InviteAdapter sentInvitesAdapter;
    public InviteAdapter receivedInvitesAdapter;
    public RecyclerView sentInvitesRecycler;
    public RecyclerView receivedInvitesRecycler;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pending_invites, container, false);

        sentInvitesRecycler =  rootView.findViewById(R.id.invited_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        sentInvitesRecycler.setLayoutManager(linearLayoutManager);
        // Both adapters are built for the current user; the sent list goes into the invited
        // recycler.
        sentInvitesAdapter = new InviteAdapter(userRepository.getUser());
        sentInvitesRecycler.setAdapter(sentInvitesAdapter);

        receivedInvitesRecycler =  rootView.findViewById(R.id.received_invitation_recyclerview);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(rootView.getContext());
        linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        receivedInvitesRecycler.setLayoutManager(linearLayoutManager2);
        receivedInvitesAdapter = new InviteAdapter(userRepository.getUser());
        receivedInvitesRecycler.setAdapter(receivedInvitesAdapter);

        noPendingInvitesCard = rootView.findViewById(R.id.no_pending_invites);
        noPendingInvitationsCard = rootView.findViewById(R.id.no_pending_invitations);

        // Without CAN_INVITE, which defaults to false, the outgoing section is hidden while
        // received invites still show.
        boolean canInvite = preferences.getBoolean("CAN_INVITE", false);
        if (canInvite == false) {
            ((LinearLayout)rootView.findViewById(R.id.outgoing_invites)).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InviteSuccessEvent event)
    {
        if (event.success) {
            Timber.d("Successful ClientInviteEvents.GuestInviteEvent event received");
            refreshInvites();
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        refreshInvites();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FoundInviterEvent guestFoundInviter) {
        Timber.d("ClientInviteEvents.FoundInviter event received");
        refreshInvites();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GuestRevokeEvent event)
    {
        Timber.d("ClientInviteEvents.GuestRevokeEvent event received");
        refreshInvites();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GuestUpdateEvent event)
    {
        Timber.d("ClientInviteEvents.GuestUpdate event received");
        refreshInvites();
    }

    /**
     * Sticky, so the last posted marker is delivered at registration in onCreate, before any
     * adapter exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StabilityMarker marker)
    {
        Timber.d("ClientInviteEvents.InvitationRejected event received");
        // Before onCreateView the lists do not exist yet; onResume refreshes them once they do.
        if (sentInvitesAdapter == null) {
            return;
        }
        refreshInvites();
    }

    /**
     * Must run after onCreateView, because it uses the adapters and empty-state cards created
     * there.
     */
    public final void refreshInvites() {
        final Long start = new DateTimeFactory().timestamp;
        List<Invite> sentInvites = Invite.getUnverifiedSentInvites();
        // The adapter's previous list is emptied and redrawn before the new list is assigned;
        // clear changes that old list object itself.
        if (this.sentInvitesAdapter.invites != null) {
            this.sentInvitesAdapter.invites.clear();
            this.sentInvitesAdapter.notifyDataSetChanged();
        }
        this.sentInvitesAdapter.invites = sentInvites;
        this.sentInvitesAdapter.notifyDataSetChanged();

        List<Invite> receivedInvites = Invite.getUnverifiedIncomingInvites();
        if (this.receivedInvitesAdapter.invites != null) {
            this.receivedInvitesAdapter.invites.clear();
            this.receivedInvitesAdapter.notifyDataSetChanged();
        }
        this.receivedInvitesAdapter.invites = receivedInvites;
        this.receivedInvitesAdapter.notifyDataSetChanged();

        // Example: three sent invites and none received hide the sent card and show the received
        // one.
        noPendingInvitesCard.setVisibility(this.sentInvitesAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        noPendingInvitationsCard.setVisibility(this.receivedInvitesAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        final Long end = new DateTimeFactory().timestamp;

        // toSeconds truncates, so a 1500 ms refresh logs as 1 and anything under a second logs 0.
        Timber.d("Took " + TimeUnit.MILLISECONDS.toSeconds((end - start)) + " to load info");
    }
}

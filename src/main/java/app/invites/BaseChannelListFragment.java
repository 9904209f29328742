package app.invites;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.broadcast.ConversationListAdapter;
import calls.events.actions.MessageRequests;

import com.fenvotor.saltim.db.Group2;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of BroadcastChannelsFragment: injects it once, through BroadcastFragmentInjector, holds the
 * views of its list and opens the channel whose row is tapped.
 */
public abstract class BaseChannelListFragment extends BaseFragment implements ConversationListAdapter.OnItemClickListener {

    public boolean injected = false;

    public ProgressBar progressBar;
    public TextView emptyBroadcastsView;
    public RecyclerView broadcastsRecycler;
    public View noResultsLayout;
    /** The title the host activity shows while this list is up. */
    public String title;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((BroadcastFragmentInjector) generatedComponent()).inject((BroadcastChannelsFragment) this);
        }
    }

    @Override
    public final void onItemClick(Group2 group) {
        openChannel(group);
    }

    public abstract void openChannel(Group2 group2);

    /** Reloads the list and shows the empty view when it has no channels. */
    public abstract void updateEmptyState();

    public abstract ConversationListAdapter getBroadcastAdapter();

    public abstract void refreshFilter(String query);

    /** Each time the list shows, the channels are read again; then the spinner goes. */
    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A message or channel changed; subclasses reload the list. Concrete because EventBus skips
     * abstract methods: it finds the annotation here and calls the subclass's override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRequests.MessageAction event) {
    }
}

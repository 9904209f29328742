package app.invites;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.broadcast.ConversationListAdapter;
import app.broadcast.MessageDiffCallback;

import com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel;

import java.util.ArrayList;
import java.util.Map;

import timber.log.Timber;

/**
 * Applies a chats result from the view model to MessagesFragment's list, progress bar and empty
 * view.
 */
public final class MessageResultObserver implements Observer 
{
    public final MessagesFragment fragment;

    public MessageResultObserver(MessagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object object) {
        MessageFragmentViewModel.ChatsResult result = (MessageFragmentViewModel.ChatsResult) object;
        MessagesFragment fragment = this.fragment;
        Timber.i("Got msgs result: " + result.state);
        MessageFragmentViewModel.ResultState state = result.state;
        if (state == MessageFragmentViewModel.ResultState.SUCCESS) {
            Timber.i("State is success, updating and hiding progress");
            fragment.progressBar.setVisibility(View.GONE);
            ConversationListAdapter adapter = fragment.messagesAdapter;
            // Summaries are replaced first. The new key list comes from the map's key set, so row
            // order follows the map's iteration order.
            Map map = adapter.summaries = result.chats;
            ArrayList list = new ArrayList<>(adapter.summaries.keySet());
            // The diff must run before keys is swapped, because it compares the old keys with the
            // new list.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(adapter.keys, list));
            adapter.keys = list;
            diffResult.dispatchUpdatesTo(adapter);
            fragment.messagesAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.broadcastsRecycler.getLayoutManager();
            // When the list sits one row below the top, it is moved back to position 0.
            if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 1) {
                fragment.broadcastsRecycler.scrollToPosition(0);
            }
            fragment.emptyBroadcastsView.setVisibility(map.isEmpty() ? View.VISIBLE : View.GONE);
            Timber.i("Hiding progress as we've successfully updated messages");
        } else if (state != MessageFragmentViewModel.ResultState.ALREADY_RUNNING) {
            Timber.i("Hiding progress as we've received an update state that isn't 'already_running'");
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
}

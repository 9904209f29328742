/*
 * Applies chat-list results from MessageFragmentViewModel to a MessagesFragment. On success it
 * replaces the adapter's summaries, diffs the old key list against the new keys, dispatches the
 * changes and updates the empty view. Other states only hide the progress bar, except
 * ALREADY_RUNNING, which leaves it showing.
 */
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
        Timber.i("Got msgs result: " + result.getState());
        MessageFragmentViewModel.RefreshState state = result.getState();
        if (state == MessageFragmentViewModel.RefreshState.SUCCESS) {
            Timber.i("State is success, updating and hiding progress");
            fragment.progressBar.setVisibility(View.GONE);
            ConversationListAdapter adapter = fragment.getMessagesAdapter();
            adapter.setSummaries(result.getChats());
            Map map = adapter.getSummaries();
            // The new key order is taken from the summaries map after setSummaries, so it follows
            // that map's iteration order.
            ArrayList list = new ArrayList<>(adapter.getSummaries().keySet());
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(adapter.getKeys(), list));
            // Keys are replaced before dispatching, so the adapter's positions already match the
            // new list when the updates arrive.
            adapter.setKeys(list);
            diffResult.dispatchUpdatesTo(adapter);
            fragment.getMessagesAdapter().notifyDataSetChanged();
            LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.messagesList.getLayoutManager();
            // Keeps the list pinned to the top when a row is inserted above the first visible one;
            // for example, a new chat at position 0 pushes the old first row to 1.
            if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 1) {
                fragment.messagesList.scrollToPosition(0);
            }
            fragment.emptyMessagesView.setVisibility(map.isEmpty() ? View.VISIBLE : View.GONE);
            Timber.i("Hiding progress as we've successfully updated messages");
        } else if (state != MessageFragmentViewModel.RefreshState.ALREADY_RUNNING) {
            Timber.i("Hiding progress as we've received an update state that isn't 'already_running'");
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
}

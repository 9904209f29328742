package app.invites;

import android.view.View;
import android.widget.EditText;

/**
 * Clear button for the message search. It reloads through the view model rather than refreshing an
 * adapter here.
 */
public final class MessageSearchClearListener implements View.OnClickListener {
    public final MessagesFragment fragment;
    public final EditText searchText;

    public MessageSearchClearListener(MessagesFragment fragment, EditText searchText) {
        this.fragment = fragment;
        this.searchText = searchText;
    }

    @Override
    public final void onClick(View view) {
        MessagesFragment fragment = this.fragment;
        fragment.noResultsLayout.setVisibility(View.GONE);
        fragment.viewModel.refresh();
        fragment.broadcastsRecycler.setVisibility(View.VISIBLE);
        fragment.searchQuery = "";
        searchText.setText("");
    }
}

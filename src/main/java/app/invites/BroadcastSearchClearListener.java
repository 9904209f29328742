/*
 * Handles the clear button of BroadcastChannelsFragment's search field by restoring the full list
 * and emptying both the stored query and the visible text.
 */
package app.invites;

import android.view.View;
import android.widget.EditText;

public final class BroadcastSearchClearListener implements View.OnClickListener {
    public final BroadcastChannelsFragment fragment;
    public final EditText searchText;

    public BroadcastSearchClearListener(BroadcastChannelsFragment fragment, EditText searchText) {
        this.fragment = fragment;
        this.searchText = searchText;
    }

    @Override
    public final void onClick(View view) {
        BroadcastChannelsFragment fragment = this.fragment;
        // Hide the no results layout
        fragment.noResultsLayout.setVisibility(View.GONE);
        fragment.updateEmptyState();
        fragment.broadcastsRecycler.setVisibility(View.VISIBLE);
        fragment.searchQuery = "";
        // Clearing the text also sends an empty query to the search listener, which restores the
        // list through the same path.
        searchText.setText("");
    }
}

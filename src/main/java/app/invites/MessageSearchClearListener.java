/*
 * Clears the message search: it hides no-results, asks the view model for messages, shows the list
 * again and empties both the stored query and the text field.
 */
package app.invites;

import android.view.View;
import android.widget.EditText;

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
        fragment.getNoResultsLayout().setVisibility(View.GONE);
        // The full list is refilled through the view model's result, not by this listener.
        fragment.viewModel.getMessages();
        fragment.messagesList.setVisibility(View.VISIBLE);
        fragment.setSearchQuery("");
        searchText.setText("");
    }
}

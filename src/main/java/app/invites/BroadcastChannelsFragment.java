/*
 * Shows the list of broadcast channels, with a toolbar search that filters the shared
 * broadcastAdapter as the user types. onCreate hooks up the adapter listener and the title, and
 * onCreateView binds the recycler together with the empty and no-results views held by the base
 * class. onCreateOptionsMenu styles and wires the search field, and clearing or collapsing the
 * search restores the full list through updateEmptyState. Incoming message actions refresh the
 * adapter, and onResume and onPause register and unregister the screen with ScreenTracker.
 */
package app.invites;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.broadcast.BroadcastAdapter;
import app.broadcast.ConversationListAdapter;
import app.chats.ChatInfo;
import app.notification.NotificationService;
import util.ScreenTracker;

import com.cascade.secure.R;
import com.fenvotor.saltim.broadcast.BroadcastNotifier;
import com.fenvotor.saltim.db.Group2;
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity;

import calls.events.actions.MessageRequests;

import java.util.Map;

import timber.log.Timber;

public class BroadcastChannelsFragment extends BaseChannelListFragment {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Neither field is assigned in this class, so both must be set before onCreate, which calls
     * setListener on the adapter.
     */
    public NotificationService notifications;
    public BroadcastAdapter broadcastAdapter;

    /**
     * Current filter text: set by filterChannels and emptied on submit and on clear.
     */
    public String searchQuery = "";

    @Override
    public final void openChannel(Group2 group2) {
        // Opens the channel screen for the group, keyed by its JID.
        startActivity(BroadcastChannelActivity.IntentFactory.createIntent(requireActivity(), group2.getJid()));
    }

    @Override
    public final void updateEmptyState() {
        broadcastAdapter.refresh();
        broadcastAdapter.notifyDataSetChanged();

        Map<String, ChatInfo> summaries = broadcastAdapter.getSummaries();
        // Example: a null or empty summaries map shows the empty-broadcasts view, and one summary
        // or more hides it.
        int visibility = summaries != null && summaries.size() > 0
            ? View.GONE
            : View.VISIBLE;
        emptyBroadcastsView.setVisibility(visibility);
    }

    @Override
    public final ConversationListAdapter getBroadcastAdapter() {
        return broadcastAdapter;
    }

    @Override
    public final void refreshFilter(String query) {
        broadcastAdapter.refresh();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search item gets installed.
        setHasOptionsMenu(true);
        broadcastAdapter.setListener(this);
        title = getString(R.string.broadcasts);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_toolbar_broadcasts, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search action view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search undoes any filter: it hides no-results, reloads the full
                // list and shows the recycler again.
                noResultsLayout.setVisibility(View.GONE);
                updateEmptyState();
                broadcastsRecycler.setVisibility(View.VISIBLE);
                return true;
            }
        });

        SearchView searchView = (SearchView)searchMenuItem.getActionView();

        // customise the search text and colour
        EditText searchEditText = searchView.findViewById(androidx.biometric.R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

        int cancelButtonId = androidx.biometric.R.id.search_close_btn;

        ImageView cancelBtn = searchView.findViewById(cancelButtonId);
        cancelBtn.setImageResource(R.drawable.ic_clear);
        cancelBtn.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.secondaryLight), PorterDuff.Mode.SRC_IN);
        // The clear button resets the search through BroadcastSearchClearListener instead of the
        // SearchView's own handling.
        cancelBtn.setOnClickListener(new BroadcastSearchClearListener(this, searchEditText));

        // Walk down the SearchView's layouts to its text field to set the hint
        LinearLayout searchBar = (LinearLayout) searchView.getChildAt(0);
        // The indices follow the SearchView's child order: the edit frame is child 2 of the bar,
        // the search plate is child 1 of the frame, and the text field is the plate's first child.
        LinearLayout editFrame = (LinearLayout) searchBar.getChildAt(2);
        LinearLayout searchPlate = (LinearLayout) editFrame.getChildAt(1);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchPlate.getChildAt(0);
        String hint = getString(R.string.search) + "...";
        searchAutoComplete.setHint(hint);

        // keyboard setup
        searchEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // we can use this listener to filter search list as user types into it
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting empties the stored query but leaves the filtered list on screen;
                // returning true marks the submit as handled.
                searchQuery = "";
                return true;
            }

            @Override
            public boolean onQueryTextChange(String mask) {
                // Any non-empty text filters the list; emptying the field restores the full list,
                // the same way the collapse handler does.
                if (mask.length() > 0) {
                    filterChannels(mask);
                } else {
                    noResultsLayout.setVisibility(View.GONE);
                    broadcastsRecycler.setVisibility(View.VISIBLE);

                    updateEmptyState();
                }
                // Returning false lets the SearchView apply its default handling as well.
                return false;
            }
        });
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcasts, container, false);

        progressBar = view.findViewById(R.id.progress);
        emptyBroadcastsView = view.findViewById(R.id.emptyBroadcasts);
        broadcastsRecycler = view.findViewById(R.id.broadcastsRecycler);
        noResultsLayout = view.findViewById(R.id.no_results_layout);

        broadcastsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        broadcastsRecycler.setAdapter(broadcastAdapter);
        // Keeps up to 20 off-screen rows bound, so scrolling back to them does not rebind them.
        broadcastsRecycler.setItemViewCacheSize(20);
        broadcastsRecycler.setDrawingCacheEnabled(true);
        broadcastsRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        return view;
    }

    @Override
    public void onEventMainThread(MessageRequests.MessageAction event) {
        if (event instanceof MessageRequests.ChatEditAction) {
            // Edit actions first pass the edited chat to BroadcastNotifier; every action type then
            // reloads the adapter.
            BroadcastNotifier.onChatEdited(((MessageRequests.ChatEditAction) event).chat);
        }

        broadcastAdapter.refresh();
        broadcastAdapter.notifyDataSetChanged();
    }

    private void filterChannels(String mask) {
        Timber.v("Filter channels on: " + mask);
        searchQuery = mask;

        Timber.d("CurrentSearchQuery updated: " + searchQuery);
        if (mask.length() <= 0) {
            Timber.v("mask is empty or null. showing no results");
            broadcastsRecycler.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);

        } else {
            // The item count after filtering decides which of the recycler and the no-results view
            // is shown; for example, zero matches shows no-results.
            broadcastAdapter.filter(mask);
            broadcastAdapter.notifyDataSetChanged();

            if (broadcastAdapter.getItemCount() <= 0) {
                Timber.v("bcAdapter count is 0 or less. Showing no results");
                broadcastsRecycler.setVisibility(View.GONE);
                noResultsLayout.setVisibility(View.VISIBLE);
            } else {
                Timber.v("We have results to show. Hiding no results");
                broadcastsRecycler.setVisibility(View.VISIBLE);
                noResultsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so the tracker holds this fragment only while
        // it is in the foreground.
        ScreenTracker.unregister(BroadcastChannelsFragment.this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Cancels the notification posted under id 10 whenever this screen comes to the front.
        notifications.getNotificationManager().cancel(10);
        ScreenTracker.register(BroadcastChannelsFragment.this);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title set in onCreate is applied to the host activity once the view exists.
        requireActivity().setTitle(title);
    }
}

/*
 * Binds the broadcast info screen's views to a BroadcastInfoViewModel. bind finds the toolbar,
 * title text, stats text, swipe-refresh container and list under a LinearLayout root, and the
 * inflate overloads create that root first. The model and lifecycle owner are shared state;
 * whichever of setViewModel and setLifecycleOwner supplies the second one lets bindViewModel
 * attach the stats observer. Only the stats text is driven here, so callers set up the toolbar,
 * title, refresh and list themselves.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel;

/**
 * Data binding for res/layout/broadcast_info.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class BroadcastInfoBinding extends ViewDataBinding {
    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView statsText;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final RecyclerView recyclerView;

    /** The screen's view model. */
    @Nullable
    private BroadcastInfoViewModel mViewModel;

    /**
     * Only bind calls this, after every view has been found.
     */
    private BroadcastInfoBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView titleText, @NonNull TextView statsText, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull RecyclerView recyclerView) {
        super(rootView);
        this.toolbar = toolbar;
        this.titleText = titleText;
        this.statsText = statsText;
        this.swipeRefresh = swipeRefresh;
        this.recyclerView = recyclerView;
    }

    @Nullable
    public BroadcastInfoViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Storing null makes bindViewModel return at once; an observer attached for an earlier model
     * is not removed.
     */
    public void setViewModel(@Nullable BroadcastInfoViewModel viewModel) {
        this.mViewModel = viewModel;
        bindViewModel();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bindViewModel();
    }

    /** The layout's expression: the post's receipts, once both the view model and the lifecycle owner are set. */
    private void bindViewModel() {
        LifecycleOwner owner = getLifecycleOwner();
        // With either value missing nothing is attached, so the calls may come in either order and
        // the second one binds.
        if (mViewModel == null || owner == null) {
            return;
        }
        // A null stats value clears the text. Otherwise the broadcast_stats resource is formatted
        // with sent, delivered and read as its first, second and third arguments, resolved through
        // the view's context so the current configuration picks the string.
        mViewModel.getStats().observe(owner, stats -> statsText.setText(stats == null ? "" : statsText.getContext()
                .getString(R.string.broadcast_stats, stats.getSent(), stats.getDelivered(), stats.getRead())));
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static BroadcastInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BroadcastInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false still lets parent set the root's layout parameters; attaching follows
        // only when attachToParent is true.
        View root = inflater.inflate(R.layout.broadcast_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BroadcastInfoBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each step stores its id before searching, so after a break id names the first absent
        // view and later lookups are skipped.
        missingId: {
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.stats_text;
            TextView statsText = ViewBindings.findChildViewById(rootView, id);
            if (statsText == null) {
                break missingId;
            }

            id = R.id.swipe_refresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new BroadcastInfoBinding((LinearLayout) rootView, toolbar, titleText, statsText, swipeRefresh, recyclerView);
        }
        // The resource name in package:type/entry form makes the exception message show which view
        // is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

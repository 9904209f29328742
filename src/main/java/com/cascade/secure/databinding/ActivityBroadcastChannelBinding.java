/*
 * Binds the broadcast channel screen's views for direct use by its caller. bind finds the toolbar,
 * its title text, the broadcast list and the empty-list text under a LinearLayout root, and the
 * inflate overloads create that root from the layout first. The binding holds only the root and
 * those four views and binds no data to them, so callers fill the list and choose which views
 * show.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;

/**
 * View binding for res/layout/activity_broadcast_channel.xml, written by hand as the build would generate it.
 */
public final class ActivityBroadcastChannelBinding implements ViewBinding {
    /**
     * getRoot returns this, typed as LinearLayout so callers need no cast.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView toolbarTitle;

    @NonNull
    public final RecyclerView broadcastRecycler;

    @NonNull
    public final TextView noBroadcastsText;

    /**
     * Only bind calls this, once every view has been found.
     */
    private ActivityBroadcastChannelBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView toolbarTitle, @NonNull RecyclerView broadcastRecycler, @NonNull TextView noBroadcastsText) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
        this.broadcastRecycler = broadcastRecycler;
        this.noBroadcastsText = noBroadcastsText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBroadcastChannelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBroadcastChannelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false lets parent supply layout parameters without attaching; attaching is
        // done separately when asked.
        View root = inflater.inflate(R.layout.activity_broadcast_channel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBroadcastChannelBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each step records its id before the lookup, so a break leaves id on the first view that
        // was not found, and the remaining views are skipped.
        missingId: {
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_title;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            id = R.id.broadcast_recycler;
            RecyclerView broadcastRecycler = ViewBindings.findChildViewById(rootView, id);
            if (broadcastRecycler == null) {
                break missingId;
            }

            id = R.id.no_broadcasts_text;
            TextView noBroadcastsText = ViewBindings.findChildViewById(rootView, id);
            if (noBroadcastsText == null) {
                break missingId;
            }

            // A root that is not a LinearLayout makes this cast throw ClassCastException.
            return new ActivityBroadcastChannelBinding((LinearLayout) rootView, toolbar, toolbarTitle, broadcastRecycler, noBroadcastsText);
        }
        // The missing view's resource name, in package:type/entry form, goes into the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the autolock dialog's two option texts. bind finds both views under a LinearLayout root,
 * or throws naming the first one absent, and the inflate overloads create that root from the
 * layout first. No data is bound here; callers set the texts and click handling.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;

/**
 * View binding for res/layout/dialog_autolock.xml, written by hand as the build would generate it.
 */
public final class DialogAutolockBinding implements ViewBinding {
    /**
     * getRoot returns this root, typed as LinearLayout so callers need no cast.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView firstDurationOption;

    @NonNull
    public final TextView secondDurationOption;

    /**
     * Only bind calls this, once both option views have been found.
     */
    private DialogAutolockBinding(@NonNull LinearLayout rootView, @NonNull TextView firstDurationOption, @NonNull TextView secondDurationOption) {
        this.rootView = rootView;
        this.firstDurationOption = firstDurationOption;
        this.secondDurationOption = secondDurationOption;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAutolockBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAutolockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false gives the root layout parameters without
        // attaching it; attachToParent controls that separately.
        View root = inflater.inflate(R.layout.dialog_autolock, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAutolockBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id is set before each lookup, so if the first option is missing the second is never
        // searched and the message names the first.
        missingId: {
            id = R.id.first_duration_option;
            TextView firstDurationOption = ViewBindings.findChildViewById(rootView, id);
            if (firstDurationOption == null) {
                break missingId;
            }

            id = R.id.second_duration_option;
            TextView secondDurationOption = ViewBindings.findChildViewById(rootView, id);
            if (secondDurationOption == null) {
                break missingId;
            }

            // A root that is not a LinearLayout makes this cast throw ClassCastException.
            return new DialogAutolockBinding((LinearLayout) rootView, firstDurationOption, secondDurationOption);
        }
        // getResourceName turns the missing id into its package:type/entry name for the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

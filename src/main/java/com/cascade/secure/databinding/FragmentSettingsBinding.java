/*
 * Inflates the settings fragment layout and wraps its NestedScrollView root; it exposes no child
 * views, so bind does no id lookups and cannot fail on a missing view.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.cascade.secure.R;

/**
 * View binding for res/layout/fragment_settings.xml, written by hand as the build would generate it.
 * SettingsFragment keeps only the root and looks its views up by id.
 */
public final class FragmentSettingsBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    private FragmentSettingsBinding(@NonNull NestedScrollView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is inflated unattached and added afterwards only when asked, so bind gets the
        // layout's own scroll view; attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // Throws ClassCastException if the given view is not a NestedScrollView.
        return new FragmentSettingsBinding((NestedScrollView) rootView);
    }
}

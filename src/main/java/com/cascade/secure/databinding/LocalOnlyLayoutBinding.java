package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/activity_video_call_local_only.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 * The call screen clones its constraints only.
 */
public class LocalOnlyLayoutBinding extends ViewDataBinding {
    private LocalOnlyLayoutBinding(@NonNull ConstraintLayout rootView) {
        super(rootView);
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static LocalOnlyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LocalOnlyLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_video_call_local_only, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocalOnlyLayoutBinding bind(@NonNull View rootView) {
        return new LocalOnlyLayoutBinding((ConstraintLayout) rootView);
    }
}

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
 * Data binding for res/layout/activity_video_call_two_way.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 * The call screen clones its constraints only.
 */
public class TwoWayLayoutBinding extends ViewDataBinding {
    private TwoWayLayoutBinding(@NonNull ConstraintLayout rootView) {
        super(rootView);
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static TwoWayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TwoWayLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_video_call_two_way, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TwoWayLayoutBinding bind(@NonNull View rootView) {
        return new TwoWayLayoutBinding((ConstraintLayout) rootView);
    }
}

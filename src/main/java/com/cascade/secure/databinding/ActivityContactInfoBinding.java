package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/activity_contact_info.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityContactInfoBinding extends ViewDataBinding {
    /** The preference service the layout reads feature flags from; its class is not in the build yet, so it is held as Object. */
    @Nullable
    private Object mPreferenceService;

    private ActivityContactInfoBinding(@NonNull LinearLayout rootView) {
        super(rootView);
    }

    @Nullable
    public Object getPreferenceService() {
        return mPreferenceService;
    }

    public void setPreferenceService(@Nullable Object preferenceService) {
        this.mPreferenceService = preferenceService;
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static ActivityContactInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityContactInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_contact_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityContactInfoBinding bind(@NonNull View rootView) {
        return new ActivityContactInfoBinding((LinearLayout) rootView);
    }
}

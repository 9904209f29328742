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
 * Data binding for res/layout/activity_incoming_call.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class IncomingCallLayoutBinding extends ViewDataBinding {
    /** The service that draws the action buttons' states (p9.CallActionButtonService); its class is not in the build yet, so it is held as Object. */
    @Nullable
    private Object mCallActionButtonService;

    private IncomingCallLayoutBinding(@NonNull ConstraintLayout rootView) {
        super(rootView);
    }

    @Nullable
    public Object getCallActionButtonService() {
        return mCallActionButtonService;
    }

    public void setCallActionButtonService(@Nullable Object callActionButtonService) {
        this.mCallActionButtonService = callActionButtonService;
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static IncomingCallLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncomingCallLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncomingCallLayoutBinding bind(@NonNull View rootView) {
        return new IncomingCallLayoutBinding((ConstraintLayout) rootView);
    }
}

package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/activity_incoming_video_call.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class IncomingVideoCallLayoutBinding extends ViewDataBinding {
    @NonNull
    public final TextView statusText;

    /** The service that draws the action buttons' states (p9.CallActionButtonService); its class is not in the build yet, so it is held as Object. */
    @Nullable
    private Object mCallActionButtonService;

    private IncomingVideoCallLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView statusText) {
        super(rootView);
        this.statusText = statusText;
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
    public static IncomingVideoCallLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncomingVideoCallLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_incoming_video_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncomingVideoCallLayoutBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            return new IncomingVideoCallLayoutBinding((ConstraintLayout) rootView, statusText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

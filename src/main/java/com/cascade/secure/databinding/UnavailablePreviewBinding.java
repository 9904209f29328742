package com.cascade.secure.databinding;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/unavailable_preview.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class UnavailablePreviewBinding extends ViewDataBinding {
    /** Text size of the preview, in pixels. */
    private float mPreviewMessageSize;

    private UnavailablePreviewBinding(@NonNull LinearLayout rootView) {
        super(rootView);
    }

    public float getPreviewMessageSize() {
        return mPreviewMessageSize;
    }

    public void setPreviewMessageSize(float previewMessageSize) {
        this.mPreviewMessageSize = previewMessageSize;
        TextView view = getRoot().findViewById(R.id.preview_message);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewMessageSize);
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static UnavailablePreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UnavailablePreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.unavailable_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UnavailablePreviewBinding bind(@NonNull View rootView) {
        return new UnavailablePreviewBinding((LinearLayout) rootView);
    }
}

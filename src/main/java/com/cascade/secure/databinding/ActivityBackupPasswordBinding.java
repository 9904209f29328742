package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Data binding for res/layout/activity_backup_password.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityBackupPasswordBinding extends ViewDataBinding {
    @NonNull
    public final ImageView backupImage;

    @NonNull
    public final FloatingActionButton actionButton;

    /** The screen's view model (the layout names this variable "binding"). */
    @Nullable
    private ViewModel mBinding;

    private ActivityBackupPasswordBinding(@NonNull FrameLayout rootView, @NonNull ImageView backupImage, @NonNull FloatingActionButton actionButton) {
        super(rootView);
        this.backupImage = backupImage;
        this.actionButton = actionButton;
    }

    @Nullable
    public ViewModel getBinding() {
        return mBinding;
    }

    public void setBinding(@Nullable ViewModel binding) {
        this.mBinding = binding;
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static ActivityBackupPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBackupPasswordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_backup_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBackupPasswordBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.backup_image;
            ImageView backupImage = ViewBindings.findChildViewById(rootView, id);
            if (backupImage == null) {
                break missingId;
            }

            id = R.id.action_button;
            FloatingActionButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            return new ActivityBackupPasswordBinding((FrameLayout) rootView, backupImage, actionButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

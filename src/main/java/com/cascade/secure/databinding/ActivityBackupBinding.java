package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/activity_backup.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityBackupBinding extends ViewDataBinding {
    @NonNull
    public final Button passwordButton;

    @NonNull
    public final Button firstButton;

    @NonNull
    public final Button secondButton;

    /** The screen's view model. */
    @Nullable
    private ViewModel mViewModel;

    private ActivityBackupBinding(@NonNull LinearLayout rootView, @NonNull Button passwordButton, @NonNull Button firstButton, @NonNull Button secondButton) {
        super(rootView);
        this.passwordButton = passwordButton;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Nullable
    public ViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(@Nullable ViewModel viewModel) {
        this.mViewModel = viewModel;
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static ActivityBackupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBackupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_backup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBackupBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.password_button;
            Button passwordButton = ViewBindings.findChildViewById(rootView, id);
            if (passwordButton == null) {
                break missingId;
            }

            id = R.id.first_button;
            Button firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = R.id.second_button;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            return new ActivityBackupBinding((LinearLayout) rootView, passwordButton, firstButton, secondButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

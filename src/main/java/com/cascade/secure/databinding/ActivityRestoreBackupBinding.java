/*
 * Binds the restore-from-backup screen's views to a RestoreBackupViewModel. bind finds the icon,
 * status text, two buttons, progress bar and error text under a LinearLayout root, and the inflate
 * overloads create that root first. The view model and lifecycle owner are shared state:
 * setViewModel and setLifecycleOwner each call bindViewModel, which attaches four LiveData
 * observers only once both are present. After that, the model drives the status text, the bar's
 * visibility and value, whether the buttons are enabled, and whether the error text shows.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import viewmodels.RestoreBackupViewModel;

/**
 * Data binding for res/layout/activity_restore_backup.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityRestoreBackupBinding extends ViewDataBinding {
    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final Button restoreButton;

    @NonNull
    public final Button secondaryButton;

    @NonNull
    public final ProgressBar restoreProgress;

    @NonNull
    public final TextView restoreError;

    /** The screen's view model. */
    @Nullable
    private RestoreBackupViewModel mViewModel;

    /**
     * Only bind calls this, after all six views have been found.
     */
    private ActivityRestoreBackupBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconImage, @NonNull TextView statusText, @NonNull Button restoreButton, @NonNull Button secondaryButton,
            @NonNull ProgressBar restoreProgress, @NonNull TextView restoreError) {
        super(rootView);
        this.iconImage = iconImage;
        this.statusText = statusText;
        this.restoreButton = restoreButton;
        this.secondaryButton = secondaryButton;
        this.restoreProgress = restoreProgress;
        this.restoreError = restoreError;
    }

    @Nullable
    public RestoreBackupViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * A null model is stored too, and bindViewModel then returns without attaching anything.
     */
    public void setViewModel(@Nullable RestoreBackupViewModel viewModel) {
        this.mViewModel = viewModel;
        bindViewModel();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bindViewModel();
    }

    /**
     * The layout's expressions, once both the view model and the lifecycle owner are set: the step under way and
     * its progress while a restore is active (the buttons wait), and the error once one failed.
     */
    private void bindViewModel() {
        LifecycleOwner owner = getLifecycleOwner();
        // Nothing is attached until both are set, so either setter may run first; the second one
        // attaches the observers.
        if (mViewModel == null || owner == null) {
            return;
        }
        // Observers get the current value on attach and later ones while the owner is at least
        // started, and they are dropped when the owner is destroyed.
        mViewModel.getStatus().observe(owner, statusText::setText);
        // One value drives three views. For example, true shows the bar and disables both buttons,
        // while false or null hides the bar with GONE and enables both buttons.
        mViewModel.getActive().observe(owner, active -> {
            restoreProgress.setVisibility(Boolean.TRUE.equals(active) ? View.VISIBLE : View.GONE);
            restoreButton.setEnabled(!Boolean.TRUE.equals(active));
            secondaryButton.setEnabled(!Boolean.TRUE.equals(active));
        });
        // The null check is needed because unboxing a null Integer for setProgress would throw
        // NullPointerException; null gives 0, while for example 40 sets the bar to 40 out of its
        // maximum.
        mViewModel.getProgress().observe(owner, percent -> restoreProgress.setProgress(percent == null ? 0 : percent));
        // Boolean.TRUE.equals treats null as false, so the error text stays GONE until the model
        // reports true.
        mViewModel.getShowError().observe(owner, shown -> restoreError.setVisibility(Boolean.TRUE.equals(shown) ? View.VISIBLE : View.GONE));
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static ActivityRestoreBackupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRestoreBackupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false gives the root layout parameters from parent
        // without attaching it; attachToParent decides that below.
        View root = inflater.inflate(R.layout.activity_restore_backup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRestoreBackupBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id is updated before each lookup, so on a break it holds the first missing view; views
        // after it are not searched.
        missingId: {
            id = R.id.icon_image;
            ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.restore_button;
            Button restoreButton = ViewBindings.findChildViewById(rootView, id);
            if (restoreButton == null) {
                break missingId;
            }

            id = R.id.secondary_button;
            Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = R.id.restore_progress;
            ProgressBar restoreProgress = ViewBindings.findChildViewById(rootView, id);
            if (restoreProgress == null) {
                break missingId;
            }

            id = R.id.restore_error;
            TextView restoreError = ViewBindings.findChildViewById(rootView, id);
            if (restoreError == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new ActivityRestoreBackupBinding((LinearLayout) rootView, iconImage, statusText, restoreButton, secondaryButton,
                    restoreProgress, restoreError);
        }
        // getResourceName gives the id's package:type/entry name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

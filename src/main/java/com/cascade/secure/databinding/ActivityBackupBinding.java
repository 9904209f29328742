/*
 * Holds the backup screen's views, each found by id in the inflated layout, and connects the view
 * model's LiveData to them. inflate delegates to bind, which builds the instance. setViewModel and
 * setLifecycleOwner may come in either order. Each one tries to attach the observers, and this
 * only succeeds once both are set.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import viewmodels.EditAvatarDialog;

/**
 * Data binding for res/layout/activity_backup.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityBackupBinding extends ViewDataBinding {
    /**
     * Its enabled state follows getRunningLiveData: off while that value is true.
     */
    @NonNull
    public final Button passwordButton;

    /**
     * Visible only while getPasswordLiveData holds true; gone for false or null.
     */
    @NonNull
    public final Button firstButton;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final TextView lastBackup;

    @NonNull
    public final TextView backupSize;

    /**
     * Shares its visibility with backupMessage through the loading observer.
     */
    @NonNull
    public final ProgressBar backupProgress;

    @NonNull
    public final TextView backupMessage;

    /** The screen's view model. */
    @Nullable
    private EditAvatarDialog mViewModel;

    /**
     * Private, so instances come only from bind, which has already checked every view for null.
     */
    private ActivityBackupBinding(@NonNull LinearLayout rootView, @NonNull Button passwordButton, @NonNull Button firstButton, @NonNull Button secondButton,
            @NonNull TextView lastBackup, @NonNull TextView backupSize, @NonNull ProgressBar backupProgress, @NonNull TextView backupMessage) {
        // The base class keeps the root view.
        super(rootView);
        this.passwordButton = passwordButton;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.lastBackup = lastBackup;
        this.backupSize = backupSize;
        this.backupProgress = backupProgress;
        this.backupMessage = backupMessage;
    }

    @Nullable
    public EditAvatarDialog getViewModel() {
        return mViewModel;
    }

    /**
     * A call made while an owner is already set attaches a fresh set of observers to the given
     * model's LiveData.
     */
    public void setViewModel(@Nullable EditAvatarDialog viewModel) {
        this.mViewModel = viewModel;
        bindViewModel();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // The base call comes first so that getLifecycleOwner in bindViewModel returns the new
        // owner.
        super.setLifecycleOwner(lifecycleOwner);
        bindViewModel();
    }

    /**
     * The layout's expressions, once both the view model and the lifecycle owner are set: the latest backup's time
     * and size; the progress bar and message while a backup is under way; the backup button off while one runs;
     * changing the password offered once one is set.
     */
    private void bindViewModel() {
        LifecycleOwner owner = getLifecycleOwner();
        // With either part missing nothing is observed yet, and the later setter completes the
        // wiring.
        if (mViewModel == null || owner == null) {
            return;
        }
        mViewModel.getLastModifiedLiveData().observe(owner, lastBackup::setText);
        mViewModel.getSizeLiveData().observe(owner, backupSize::setText);
        mViewModel.getLoading().observe(owner, loading -> {
            // Boolean.TRUE.equals treats null as false, so a loading LiveData without a value
            // hides both views.
            int shown = Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE;
            backupProgress.setVisibility(shown);
            backupMessage.setVisibility(shown);
        });
        // A null percent draws an empty bar (0).
        mViewModel.getProgress().observe(owner, percent -> backupProgress.setProgress(percent == null ? 0 : percent));
        mViewModel.getMessage().observe(owner, backupMessage::setText);
        // Disabled only for true; false or null leaves the button enabled.
        mViewModel.getRunningLiveData().observe(owner, running -> passwordButton.setEnabled(!Boolean.TRUE.equals(running)));
        mViewModel.getPasswordLiveData().observe(owner, set -> firstButton.setVisibility(Boolean.TRUE.equals(set) ? View.VISIBLE : View.GONE));
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Returning false reports every variable id as not handled.
        return false;
    }

    @NonNull
    public static ActivityBackupBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root is inflated detached, and its layout params are not resolved
        // against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBackupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is always inflated unattached and then added by hand; attachToParent true with
        // a null parent throws a NullPointerException here.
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
        // Every lookup stores its id before searching, so a break leaves id naming the first view
        // that was not found.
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

            id = R.id.last_backup;
            TextView lastBackup = ViewBindings.findChildViewById(rootView, id);
            if (lastBackup == null) {
                break missingId;
            }

            id = R.id.backup_size;
            TextView backupSize = ViewBindings.findChildViewById(rootView, id);
            if (backupSize == null) {
                break missingId;
            }

            id = R.id.backup_progress;
            ProgressBar backupProgress = ViewBindings.findChildViewById(rootView, id);
            if (backupProgress == null) {
                break missingId;
            }

            id = R.id.backup_message;
            TextView backupMessage = ViewBindings.findChildViewById(rootView, id);
            if (backupMessage == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other root throws a ClassCastException.
            return new ActivityBackupBinding((LinearLayout) rootView, passwordButton, firstButton, secondButton, lastBackup,
                    backupSize, backupProgress, backupMessage);
        }
        // getResourceName gives the package:type/entry form, so a missing backup_size yields a
        // message ending in id/backup_size.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the backup introduction screen's views to its view model. bind finds the icon, title,
 * description and continue button under a LinearLayout root, and the inflate overloads create that
 * root from the layout first. The view model and the lifecycle owner are kept as shared state.
 * setViewModel and setLifecycleOwner each call bindViewModel, which waits until both are present
 * and then lets the model's title and summary LiveData fill the two text views, so either setter
 * may come first.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import viewmodels.BackupIntroViewModel;

/**
 * Data binding for res/layout/activity_backup_intro.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityBackupIntroBinding extends ViewDataBinding {
    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView descriptionText;

    @NonNull
    public final Button continueButton;

    /** The screen's view model. */
    @Nullable
    private BackupIntroViewModel mViewModel;

    /**
     * Only bind calls this, so every field refers to a view found under the same root.
     */
    private ActivityBackupIntroBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconImage, @NonNull TextView titleText,
            @NonNull TextView descriptionText, @NonNull Button continueButton) {
        super(rootView);
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.descriptionText = descriptionText;
        this.continueButton = continueButton;
    }

    @Nullable
    public BackupIntroViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Storing null makes bindViewModel return at once; observers attached for an earlier model
     * stay attached.
     */
    public void setViewModel(@Nullable BackupIntroViewModel viewModel) {
        this.mViewModel = viewModel;
        bindViewModel();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // The owner is stored in the base class first, so bindViewModel's getLifecycleOwner call
        // sees it.
        super.setLifecycleOwner(lifecycleOwner);
        bindViewModel();
    }

    /** The layout's expressions, once both the view model and the lifecycle owner are set. */
    private void bindViewModel() {
        LifecycleOwner owner = getLifecycleOwner();
        // The first of the two setter calls ends here. For example, setViewModel then
        // setLifecycleOwner: the first call only stores the model, and the second attaches the
        // observers.
        if (mViewModel == null || owner == null) {
            return;
        }
        // LiveData sends its current value on attach, then later changes only while the owner is
        // at least started, and drops the observer when the owner is destroyed.
        mViewModel.getTitle().observe(owner, titleText::setText);
        // The summary feeds descriptionText.
        mViewModel.getSummary().observe(owner, descriptionText::setText);
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static ActivityBackupIntroBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent with attachToRoot false lets the inflater give the root layout parameters
     * from parent; the view is added by hand only when attachToParent is true.
     */
    @NonNull
    public static ActivityBackupIntroBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_backup_intro, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBackupIntroBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each step stores its id before searching, so breaking out of this labelled block leaves
        // id holding the first view not found, and no later views are looked up.
        missingId: {
            id = R.id.icon_image;
            ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.description_text;
            TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
            if (descriptionText == null) {
                break missingId;
            }

            id = R.id.continue_button;
            Button continueButton = ViewBindings.findChildViewById(rootView, id);
            if (continueButton == null) {
                break missingId;
            }

            // The cast needs the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new ActivityBackupIntroBinding((LinearLayout) rootView, iconImage, titleText, descriptionText, continueButton);
        }
        // The resource name has the package:type/entry form, for example ending in
        // id/continue_button when that view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

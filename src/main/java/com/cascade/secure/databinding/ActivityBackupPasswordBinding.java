/*
 * Binds the backup password screen's views to a BackupViewModel held under the name binding. bind
 * finds the image, the floating action button and the password and confirmation fields under a
 * FrameLayout root, and the inflate overloads create that root first. The model and the lifecycle
 * owner are shared state; whichever of setBinding and setLifecycleOwner supplies the second one
 * lets bindViewModel connect them. From then on, edits in either field flow into the model's
 * LiveData through TextToLiveData, and the model's hasPassword value shows or hides the
 * confirmation field.
 */
package com.cascade.secure.databinding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import viewmodels.BackupViewModel;

/**
 * Data binding for res/layout/activity_backup_password.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ActivityBackupPasswordBinding extends ViewDataBinding {
    @NonNull
    public final ImageView backupImage;

    @NonNull
    public final FloatingActionButton actionButton;

    @NonNull
    public final EditText password;

    @NonNull
    public final EditText confirmation;

    /** The screen's view model (the layout names this variable "binding"). */
    @Nullable
    private BackupViewModel mBinding;

    /**
     * Only bind calls this, after every view has been found.
     */
    private ActivityBackupPasswordBinding(@NonNull FrameLayout rootView, @NonNull ImageView backupImage, @NonNull FloatingActionButton actionButton,
            @NonNull EditText password, @NonNull EditText confirmation) {
        super(rootView);
        this.backupImage = backupImage;
        this.actionButton = actionButton;
        this.password = password;
        this.confirmation = confirmation;
    }

    @Nullable
    public BackupViewModel getBinding() {
        return mBinding;
    }

    /**
     * Null is stored as well, and bindViewModel then does nothing.
     */
    public void setBinding(@Nullable BackupViewModel binding) {
        this.mBinding = binding;
        bindViewModel();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bindViewModel();
    }

    /** The layout's expressions, once both the view model and the lifecycle owner are set. */
    private void bindViewModel() {
        LifecycleOwner owner = getLifecycleOwner();
        // Until both the model and the owner exist, nothing is attached. Setting the owner first
        // and the model second attaches everything on the second call.
        if (mBinding == null || owner == null) {
            return;
        }
        // The watchers write into the MutableLiveData objects the model returns now. A later
        // bindViewModel call that passes the check adds further watchers beside these.
        password.addTextChangedListener(new TextToLiveData(mBinding.getPassword()));
        confirmation.addTextChangedListener(new TextToLiveData(mBinding.getConfirmation()));
        // Boolean.TRUE.equals maps null to false: true shows the confirmation field, while false
        // or no value yet hides it with GONE, so it takes no space in the layout.
        mBinding.getHasPassword().observe(owner, shown -> confirmation.setVisibility(Boolean.TRUE.equals(shown) ? View.VISIBLE : View.GONE));
    }

    /** The field-to-view-model half of a two-way binding (@={...}). */
    private static final class TextToLiveData implements TextWatcher {
        /**
         * The LiveData that receives one field's text; it is fixed when the watcher is built.
         */
        private final MutableLiveData<String> target;

        TextToLiveData(MutableLiveData<String> target) {
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This runs after every edit with the field's full text, so typing "ab" stores "a" and
            // then "ab". setValue notifies active observers at once and must run on the main
            // thread, where TextWatcher callbacks arrive.
            target.setValue(s.toString());
        }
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
        // With attachToRoot false, the inflater still uses parent for the root's layout
        // parameters; attaching happens below only on request.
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
        // id is set before each lookup, so after a break it names the first missing view; later
        // views are not searched.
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

            id = R.id.password;
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.confirmation;
            EditText confirmation = ViewBindings.findChildViewById(rootView, id);
            if (confirmation == null) {
                break missingId;
            }

            // The root must be a FrameLayout, or this cast throws ClassCastException.
            return new ActivityBackupPasswordBinding((FrameLayout) rootView, backupImage, actionButton, password, confirmation);
        }
        // getResourceName turns the int id into a readable package:type/entry name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;
import app.broadcast.ChatRowViewModel;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/row_message_selectable.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 * The selectable chat rows of ChatListAdapter, which imports it as DefaultDescriptionFactory.
 */
public class RowMessageSelectableBinding extends ViewDataBinding {
    @NonNull
    public final TextView title;

    @NonNull
    public final CheckBox checkBox;

    /** The row's view model (it binds a contact or a group). */
    @Nullable
    private ChatRowViewModel mViewModel;

    private RowMessageSelectableBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull CheckBox checkBox) {
        super(rootView);
        this.title = title;
        this.checkBox = checkBox;
    }

    @Nullable
    public ChatRowViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(@Nullable ChatRowViewModel viewModel) {
        this.mViewModel = viewModel;
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static RowMessageSelectableBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowMessageSelectableBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.row_message_selectable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowMessageSelectableBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.check_box;
            CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            return new RowMessageSelectableBinding((LinearLayout) rootView, title, checkBox);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import com.fenvotor.saltim.db.Circle;

/**
 * Data binding for res/layout/row_circle_card.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding). The rows of CircleAdapter, which sets the circle as variable 13.
 */
public class RowCircleCardBinding extends ViewDataBinding {
    @NonNull
    public final TextView name;

    /** The circle of the row: its name shows. */
    @Nullable
    private Circle mCircle;

    private RowCircleCardBinding(@NonNull CardView rootView, @NonNull TextView name) {
        super(rootView);
        this.name = name;
    }

    @Nullable
    public Circle getCircle() {
        return mCircle;
    }

    public void setCircle(@Nullable Circle circle) {
        this.mCircle = circle;
        name.setText(circle == null ? null : circle.getName());
    }

    /** Variable 13 is the circle. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        if (variableId != 13) {
            return false;
        }
        setCircle((Circle) value);
        return true;
    }

    @NonNull
    public static RowCircleCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowCircleCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.row_circle_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowCircleCardBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            return new RowCircleCardBinding((CardView) rootView, name);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not served: the base of
 * the hand-written data-binding classes in com.cascade.secure.databinding, with only the members the app calls
 * (root, lifecycle owner, setVariable, executePendingBindings). There is no expression engine: each binding class
 * applies its own variables when they are set, or in executeBindings.
 */
package androidx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
    private final View mRoot;
    private LifecycleOwner mLifecycleOwner;

    protected ViewDataBinding(@NonNull View root) {
        mRoot = root;
    }

    @NonNull
    @Override
    public View getRoot() {
        return mRoot;
    }

    @Nullable
    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    /** Kept for the binding's LiveData observers; this stand-in binds no LiveData itself. */
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    /** Sets the variable with the given BR id; false when the layout has no such variable. */
    public abstract boolean setVariable(int variableId, @Nullable Object value);

    /** Applies the pending variable values to the views now. */
    public void executePendingBindings() {
        executeBindings();
    }

    protected void executeBindings() {
    }
}

/*
 * Supplies the wiring a Hilt fragment needs: a wrapped context, a lazily built component, a
 * view-model factory and one-time member injection. The first onAttach calls initialize, which
 * creates the context wrapper once from the base context. It then asks generatedComponent for the
 * component and injects into this instance, and the injected flag keeps that to a single pass.
 * getContext and onGetLayoutInflater hand out wrapped contexts so that lookups and inflated views
 * see the fragment's component, while componentLock guards creation of the shared component
 * manager.
 */
package app.invites;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public abstract class BaseHiltFragment extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /**
     * Created once by initialize and reused by getContext; it stays null until the first attach.
     */
    public android.content.ContextWrapper contextWrapper;

    public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;

    public final Object componentLock = new Object();

    public boolean injected = false;

    public boolean disableGetContextFix;

    public final void initialize() {
        if (contextWrapper == null) {
            contextWrapper =
                dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Context getContext() {
        // Before attach the base context is null; unless the fix flag is disabled, null is
        // returned rather than a wrapper built around a missing context.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initialize();
        return contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Passes the standard factory to the Hilt helper so view models created here can receive
        // injected dependencies.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final Object generatedComponent() {
        // Lazily create the component manager, guarded by double-checked locking
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    // Only one manager is ever built per fragment, so every later call returns the
                    // same component.
                    componentManager = new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    @CallSuper
    public final void onAttach(Context context) {
        super.onAttach(context);
        initialize();
        // Inject dependencies only once per instance
        if (!injected) {
            injected = true;
            ((ViewVideoFragmentInjector) generatedComponent()).inject((ViewVideoFragment) this);
        }
    }

    @Override
    @CallSuper
    @MainThread
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        android.content.ContextWrapper wrapper = contextWrapper;
        // Re-attaching to a different activity fails here, because the existing wrapper and the
        // component tied to it were made for the first host.
        dagger.hilt.internal.Preconditions.checkState(wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initialize();
        if (!injected) {
            injected = true;
            ((ViewVideoFragmentInjector) generatedComponent()).inject((ViewVideoFragment) this);
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // The cloned inflater carries a wrapper around the inflater's own context, so views
        // inflated through it resolve the fragment's component.
        return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
    }
}

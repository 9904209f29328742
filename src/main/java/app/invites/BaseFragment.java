/*
 * Builds one component manager per fragment on first use, and every injection and ViewModel
 * factory goes through the component it yields. onAttach calls inject(), which subclasses may
 * replace with their own injector, and the baseInjected flag turns a second call into a no-op.
 */
package app.invites;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Fragment base holding the fragment's component manager. Attaching injects once: through
 * FragmentInjector unless a subclass base overrides inject() with its own injector. ViewModels come
 * from the component's factory.
 */
public abstract class BaseFragment extends Fragment implements GeneratedComponentManager<Object> {

    public volatile FragmentComponentManager fragmentComponentManager;

    public final Object fragmentComponentLock = new Object();

    public boolean baseInjected = false;

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the volatile field makes the unlocked read see a fully built
        // manager, and the second null check inside the lock keeps two threads from each creating
        // one.
        if (fragmentComponentManager == null) {
            synchronized (fragmentComponentLock) {
                if (fragmentComponentManager == null) {
                    fragmentComponentManager = new FragmentComponentManager(this);
                }
            }
        }
        return fragmentComponentManager.generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);
        inject();
    }

    public void inject() {
        if (!baseInjected) {
            // Set before injecting, so any later onAttach on the same instance skips injection.
            baseInjected = true;
            ((FragmentInjector) generatedComponent()).inject(this);
        }
    }
}

/*
 * Base for LocationActivity that acts as its own component holder. generatedComponent() builds an
 * ActivityComponentManager lazily and returns its component, and the view-model factory is routed
 * through DefaultViewModelFactories. Injection itself happens in LocationContextListener, which
 * reads and writes the injected flag.
 */
package app.ui.callbacks;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import dagger.hilt.internal.GeneratedComponentManager;

import hostactivities.HostActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class LocationActivityBase extends HostActivity
        implements GeneratedComponentManager<Object> {

    /**
     * Volatile so that a thread taking the unlocked fast path sees a fully built manager.
     */
    public volatile ActivityComponentManager component;
    /* Required to synchronise on this object later. */
    public final Object componentLock = new Object();

    public boolean injected = false;

    public LocationActivityBase() {
        this.addOnContextAvailableListener(new LocationContextListener(this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(
                this,
                /* Apply whatever factory would have been provided by super */
                super.getDefaultViewModelProviderFactory()
        );
    }

    @Override
    public final Object generatedComponent() {
        // The outer null check skips locking once the manager exists; the inner check stops two
        // threads from each building one.
        if (component == null) {
            synchronized (componentLock) {
                // Double check!
                if (component == null) {
                    component = new ActivityComponentManager(this);
                }
            }
        }

        return component.generatedComponent();
    }
}

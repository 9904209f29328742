package app.ui.callbacks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Activity base that holds the activity's component manager and defers injection until the
 * activity context is available: the listener added in the constructor calls inject() once the
 * context is attached, before onCreate. Subclasses say what inject() does.
 */
public abstract class DeferredActivityBase extends AppCompatActivity
        implements GeneratedComponentManager<Object> {

    public volatile ActivityComponentManager componentManager;
    /* Synchronise upon this object. */
    public final Object componentLock = new Object();

    public DeferredActivityBase() {
        this.addOnContextAvailableListener(new DeferredActivityContextListener(this));
    }

    public DeferredActivityBase(int contentLayoutId) {
        super(contentLayoutId);
        this.addOnContextAvailableListener(new DeferredActivityContextListener(this));
    }

    public abstract void inject();

    /** The activity component: the object the injectors are cast from. */
    public Object getComponent() {
        return generatedComponent();
    }

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}

/*
 * Base for SettingsActivity on AppCompatActivity that holds its own ActivityComponentManager. The
 * manager is created lazily under a lock by generatedComponent(), and the view-model factory is
 * wrapped by DefaultViewModelFactories. Both constructors register SettingsContextListener, which
 * performs the one-time injection.
 */
package app.ui.callbacks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.cascade.secure.R;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class SettingsActivityBase extends AppCompatActivity
        implements GeneratedComponentManager<Object> {

    public boolean injected = false;
    /**
     * Volatile so that the unlocked read in generatedComponent() sees a fully built manager.
     */
    public volatile ActivityComponentManager component;
    /* Synchronise upon this object. */
    public final Object componentLock = new Object();

    public SettingsActivityBase() {
        this.addOnContextAvailableListener(new SettingsContextListener(this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(
                this,
                super.getDefaultViewModelProviderFactory()
        );
    }

    @Override
    public final Object generatedComponent() {
        // The first check skips the lock once the manager exists; the second, under the lock,
        // stops two threads from each creating one.
        if (component == null) {
            synchronized (componentLock) {
                if (component == null) {
                    component = new ActivityComponentManager(this);
                }
            }
        }

        return component.generatedComponent();
    }

    /* The argument is ignored; the settings layout is always used. */
    public SettingsActivityBase(int ignored) {
        // Passing the layout id to the AppCompatActivity constructor lets it set that layout as
        // the content view without an explicit setContentView call.
        super(R.layout.activity_settings);
        // This constructor must register the listener too; otherwise instances created through it
        // would never be injected.
        this.addOnContextAvailableListener(new SettingsContextListener(this));
    }
}

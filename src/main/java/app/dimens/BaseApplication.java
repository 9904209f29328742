package app.dimens;

import android.app.Application;

import androidx.annotation.CallSuper;

import com.fenvotor.saltim.SaltIMApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * The application base: it holds the application component (AppComponent, built on first use) and
 * injects the application's fields in onCreate, before the subclass's onCreate goes on. Activities,
 * fragments, services and ViewModels reach the same component through Hilt's component managers.
 */
public abstract class BaseApplication extends Application implements GeneratedComponentManager<Object> {

    private final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(() -> new AppComponent(BaseApplication.this));

    private boolean injected = false;

    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }

    @CallSuper
    @Override
    public void onCreate() {
        if (!injected) {
            injected = true;
            ((SaltIMApplicationInjector) generatedComponent()).inject((SaltIMApplication) this);
        }
        super.onCreate();
    }
}

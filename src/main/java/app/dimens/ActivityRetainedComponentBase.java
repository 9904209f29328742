package app.dimens;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;

/**
 * Hilt's retained-lifecycle entry point is a member of a package-private class; its public wrapper
 * is implemented here, in Java. Hilt clears this lifecycle when the activity finishes for good.
 */
public abstract class ActivityRetainedComponentBase
        implements HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {

    private final RetainedLifecycleImpl retainedLifecycle = new RetainedLifecycleImpl();

    @Override
    public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return retainedLifecycle;
    }
}

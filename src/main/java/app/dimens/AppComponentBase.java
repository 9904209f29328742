package app.dimens;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;

/**
 * Hilt's activity-retained entry point is a member of a package-private class; its public wrapper
 * is implemented here, in Java, and AppComponent supplies the builder.
 */
public abstract class AppComponentBase
        implements HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

    @Override
    public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return activityRetainedComponentBuilder();
    }

    protected abstract ActivityRetainedComponentBuilder activityRetainedComponentBuilder();
}

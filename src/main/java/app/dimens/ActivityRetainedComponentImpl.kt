package app.dimens

import android.app.Activity
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponent

/**
 * The component kept across an activity's configuration changes: it makes the activity's
 * component each time the activity is created again.
 */
class ActivityRetainedComponentImpl(val app: AppComponent) : ActivityRetainedComponentBase(), ActivityRetainedComponent,
    GeneratedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint {

    override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
        private var activity: Activity? = null
        override fun activity(activity: Activity): ActivityComponentBuilder = apply { this.activity = activity }
        override fun build(): ActivityComponent = app.activityComponent(activity!!)
    }
}

package conference

import android.app.Service
import app.ui.callbacks.ConferenceManagerInjector
import com.fenvotor.saltim.voip.ConferenceManager
import dagger.hilt.android.internal.managers.ServiceComponentManager

/**
 * Base of the conference service, in the place of the generated Hilt base: injects the ConferenceManager
 * once, from the application's service component, before its onCreate runs.
 */
abstract class BaseConferenceService : Service() {

    private var injected = false

    override fun onCreate() {
        if (!injected) {
            injected = true
            (ServiceComponentManager(this).generatedComponent() as ConferenceManagerInjector)
                .inject(this as ConferenceManager)
        }
        super.onCreate()
    }
}

package com.fenvotor.saltim.calls.events

import android.app.Service
import app.ui.callbacks.CallManagerInjector
import com.fenvotor.saltim.voip.CallManager
import dagger.hilt.android.internal.managers.ServiceComponentManager

/**
 * Base of the call service, in the place of the generated Hilt base: injects the CallManager once, from the
 * application's service component, before its onCreate runs.
 */
abstract class BaseCallService : Service() {

    private var injected = false

    override fun onCreate() {
        if (!injected) {
            injected = true
            (ServiceComponentManager(this).generatedComponent() as CallManagerInjector).inject(this as CallManager)
        }
        super.onCreate()
    }
}

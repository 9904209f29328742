package oc

import com.fenvotor.saltim.services.backup.RestoreBackupService
import dagger.hilt.android.internal.managers.ServiceComponentManager

/**
 * Base of RestoreBackupService, in the place of the generated Hilt base: injects it once, from the
 * application's service component, before its onCreate runs.
 */
abstract class BaseRestoreService : ProgressNotificationService() {

    private var injected = false

    override fun onCreate() {
        if (!injected) {
            injected = true
            (ServiceComponentManager(this).generatedComponent() as RestoreBackupServiceInjector).inject(this as RestoreBackupService)
        }
        super.onCreate()
    }
}

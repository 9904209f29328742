package oc

import com.fenvotor.saltim.services.backup.BackupService
import dagger.hilt.android.internal.managers.ServiceComponentManager

/**
 * Base of BackupService, in the place of the generated Hilt base: injects it once, from the
 * application's service component, before its onCreate runs.
 */
abstract class BaseBackupService : ProgressNotificationService() {

    private var injected = false

    override fun onCreate() {
        if (!injected) {
            injected = true
            (ServiceComponentManager(this).generatedComponent() as BackupServiceInjector).inject(this as BackupService)
        }
        super.onCreate()
    }
}

package oc

import com.fenvotor.saltim.services.backup.BackupService
import com.fenvotor.saltim.services.backup.RestoreBackupService

/** The service component is cast to this to inject a BackupService. */
interface BackupServiceInjector {
    fun inject(service: BackupService)
}

/** The service component is cast to this to inject a RestoreBackupService. */
interface RestoreBackupServiceInjector {
    fun inject(service: RestoreBackupService)
}

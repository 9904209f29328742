/*
 * Sets the fields of backup, restore, call and conference objects from the application component,
 * with one inject overload per type. Every assignment reads a property of app. The component
 * builds nothing itself and holds only the app component and the service it was made for.
 */
package app.dimens

import android.app.Service
import app.ui.callbacks.CallManagerInjector
import app.ui.callbacks.ConferenceManagerInjector
import com.fenvotor.saltim.services.backup.BackupService
import com.fenvotor.saltim.services.backup.RestoreBackupService
import oc.BackupServiceInjector
import oc.RestoreBackupServiceInjector
import com.fenvotor.saltim.voip.CallManager
import com.fenvotor.saltim.voip.ConferenceManager
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.internal.GeneratedComponent

/** The component of a service: it injects the call services. */
class ServiceComponentImpl(val app: AppComponent, val service: Service) : ServiceComponent, GeneratedComponent,
    CallManagerInjector, ConferenceManagerInjector, BackupServiceInjector, RestoreBackupServiceInjector {

    /**
     * The parameter shadows the component's service property, so service here is the object being
     * injected.
     */
    override fun inject(service: BackupService) {
        service.backupTask = app.backupTask
    }

    override fun inject(service: RestoreBackupService) {
        service.restoreTask = app.restoreTask
    }

    /**
     * CallManager and ConferenceManager read several of the same app properties: callStateChecker,
     * peerConnectionHelper, callStateHolder, preferenceService and permissionService. A change to
     * what one of these returns reaches both managers.
     */
    override fun inject(target: CallManager) {
        target.permissionService = app.permissionService
        target.callConnectionStatusService = app.callStateChecker
        target.callEventBus = app.callEventBus
        target.callSoundEffectService = app.holdTonePlayer
        target.systemService = app.systemService
        target.peerHandlerService = app.peerHandlerService
        target.peerConnectionHelper = app.peerConnectionHelper
        target.screenLockManager = app.wakeLockHolder
        target.callAudioManager = app.callAudioManager
        target.callService = app.callStateHolder
        target.xmppConnectionService = app.xmppConnectionHolder
        target.preferenceService = app.preferenceService
    }

    /**
     * Field names differ from the app properties they are given, for example wakeLockState from
     * callStateHolder, so match each field by the property it reads.
     */
    override fun inject(target: ConferenceManager) {
        target.roomRepository = app.roomRepository
        target.ringtoneHolder = app.ringtoneHolder
        target.microphoneWakeLock = app.microphoneWakeLock
        target.peerConnectionHelper = app.peerConnectionHelper
        target.callStateChecker = app.callStateChecker
        target.contextProvider = app.contextProvider
        target.wakeLockState = app.callStateHolder
        target.preferences = app.preferenceService
        target.conferenceNotifier = app.notificationService
        target.permissionChecker = app.permissionService
        target.mpopService = app.mpopService
        target.mpopSender = app.mpopSender
        target.saltAccountService = app.saltAccountService
        target.callRecordRepository = app.callRecordRepository
        target.contactRepository = app.contactRepository
        target.groupChatService = app.keyBackupRecipientResolver
    }
}

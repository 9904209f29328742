/*
 * Builds the application's shared objects as lazy singletons, each initializer passing in the
 * other entries it needs as constructor arguments. Reading one entry builds its dependencies on
 * demand, and every consumer gets the same instances. Two separate Retrofit stacks, baseRetrofit
 * and iManageRetrofit, are built the same way and feed the remote data sources. inject on the
 * application is where most of the graph first comes into being. The entry-point methods and the
 * edit-text injector hand out the same instances, and the retained-activity and service builders
 * pass this object to the components they make.
 */
package app.dimens

import account.SaltAccountService
import android.app.Activity
import android.app.Application
import android.app.Service
import androidx.hilt.work.HiltWorkerFactory
import androidx.hilt.work.WorkerAssistedFactory
import androidx.work.ListenableWorker
import app.account.SaltAccountVerifier
import app.attachments.ActivityService
import app.attachments.FileService
import app.attachments.TextUtilsService
import app.attachments.ThemeService
import app.attachments2.MessageRepository
import app.audio2.AttachmentNames
import app.audio2.CallManager2
import app.broadcast.readreceipts.MarkBroadcastsAsReadUseCase
import app.broadcast.readreceipts.ReadReceiptDeps
import app.burn.BurnManager
import app.call.CallSignalSender
import app.call.CallThreadHolder
import app.call.PeerHandlerService
import app.call.VideoCaptureService
import app.call.VideoContextService
import app.call.WebRtcCallService
import app.callinfo.CallLayoutHelper
import app.cloud.messaging.CloudMessagingHandler
import app.cloud.messaging.PushMessagingService
import app.compose.ReportLoader
import app.compose.state.ConferenceStateHolder
import app.connectivity.TimeoutDisconnectService
import app.db.stanza.UnsentStanzaRepository
import app.diagnostics.DiagnosticsService
import app.groupsync.KeyBackupRecipientResolver
import app.groupsync.SettingsRepository
import app.lockscreen.AutoLockActivityCallbacks
import app.messages.MailerHolder
import app.messages.MessageRepository as MessagesMessageRepository
import app.messages.StoreHolder
import app.messaging.MailerService
import app.messaging.MediaRepository
import app.messaging.MessageEncryptor
import app.messaging.MpopService
import app.notification.NotificationDeps
import app.notification.NotificationService
import app.notifications.DoNotDisturbPrompter
import app.recipients.RecipientLookup
import app.security.BiometricKeyStore
import app.system.SystemService
import app.ui.dialogs.DialogFactory
import app.velvator.OutgoingVelvatorHandler
import app.velvator.UnsentMessageHandler
import app.voip.state.CallStateChecker
import app.voip.state.CallStateHolder
import app.voip.state.HoldTonePlayer
import app.xmpp.handlers.ChatEventHandler
import app.xmpp.handlers.IncomingBurnHandler
import app.xmpp.handlers.IncomingErrorHandlerDeps
import app.xmpp.handlers.IncomingGroupUpdateHandler
import app.xmpp.handlers.SettingsSyncHandler
import app.xmpp.support.ConnectionSubscriber
import app.xmpp.support.Mailbox
import app.xmpp.support.Mailer
import app.xmpp.support.MessageProcessor
import app.xmpp.support.ReadReceiptSubscriber
import app.xmpp.support.RetentionPolicy2
import app.xmpp.support.StanzaMailer
import app.xmpp.support.XmppConnectionHolder
import appcontext.ContextProvider
import appsettings.AppSettingsRemoteDataSource
import appsettings.AppSettingsRepository
import avatars.AvatarRepository
import backup.BackupHelper
import documents.DocumentUploader
import documents.ZipService
import h9.BackupTask
import h9.RestoreTask
import lastactive.LastActiveRemoteDataSource
import lastactive.LastActiveRepository
import remote.IManageRemoteDataSource
import broadcast.BroadcastMessageService
import calls.events.CallEventBus
import calls.events.actions.EventBusPoster
import chat.helpers.JidUtils
import chat.helpers.MessageAdapterService
import chat.helpers.TextBuffer
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.api.di.ApiModule_GetAppSettingsApiFactory
import com.fenvotor.saltim.api.di.ApiModule_GetIManageApiFactory
import com.fenvotor.saltim.api.di.ApiModule_GetLastActiveAPIFactory
import com.fenvotor.saltim.api.di.ApiModule_GetRosterApiFactory
import com.fenvotor.saltim.api.datasource.RemoteDataSource
import com.fenvotor.saltim.api.di.ApiModule_GetMPopApiFactory
import com.fenvotor.saltim.api.di.ApiModule_GetProfileApiFactory
import com.fenvotor.saltim.api.di.IManageModule
import com.fenvotor.saltim.api.di.IManageModule_GetClientFactory
import com.fenvotor.saltim.api.di.IManageModule_GetRetrofitClientFactory
import com.fenvotor.saltim.api.di.IManageModule_ProvideIManageAccessTokenInterceptorFactory
import com.fenvotor.saltim.api.di.RetrofitModule_GetClientFactory
import com.fenvotor.saltim.api.di.RetrofitModule_GetRetrofitClientFactory
import com.fenvotor.saltim.api.di.RetrofitModule_ProvideHawkHeaderInterceptorFactory
import com.fenvotor.saltim.api.di.RetrofitModule_ProvideUserAgentInterceptorFactory
import com.fenvotor.saltim.api.service.HelloService
import com.fenvotor.saltim.api.service.SyncTokenService
import com.fenvotor.saltim.api.service.DeliveryNotifierService
import com.fenvotor.saltim.api.service.NotificationRaisedNotifierService
import com.fenvotor.saltim.api.service.VerifyService
import com.fenvotor.saltim.attachments.service.AttachmentService
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.calls.audio.CallAudioManager
import com.fenvotor.saltim.calls.events.WakeLockHolder
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.service.OlmService
import com.fenvotor.saltim.roster.service.RosterService
import com.fenvotor.saltim.ui.custom.SaltEditText
import com.fenvotor.saltim.voip.CallScreens
import com.fenvotor.saltim.workers.AttachmentCleanupWorker
import conference.MicrophoneWakeLock
import coroutines.DefaultScope
import coroutines.IoScope
import coroutines.MainScope
import customviews.InjectingEditText
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import devsettings.DevSettingsService
import imanage.IManageService
import ixrolix.IxrolixService
import javax.inject.Provider
import jc.ChatRepository
import je.CallPresenter
import je.PeerConnectionClient
import je.PeerConnectionHelper
import l9.BrokerService
import la.DeviceInfoProvider
import lockscreen.AutoLockTimeoutService
import lockscreen.LockScreenPauseService
import logging.LoggingSetup
import logging.TimberTreeProvider
import mpop.DataService
import mpop.DeviceRepository
import mpop.MpopSender
import muting.MuteService
import okhttp3.OkHttpClient
import p9.CallActionButtonService
import p9.ConferenceService
import peer.PeerConnectionHolder
import permissions.PermissionService
import preferences.PreferenceService
import repositories.AttachmentRepository
import repositories.CallRecordRepository
import repositories.ContactGroupIndex
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import repositories.RosterCircleRepository
import resources.ResourceService
import retrofit2.Retrofit
import ringtone.RingtoneHolder
import rooms.RoomRepository
import services.DeviceService
import time.TimeService
import utilities.UtilsService

/**
 * The application component, written by hand in place of the one Hilt's annotation processing
 * would generate: it creates the application's objects, once each (the services keep state the
 * whole app shares), in the order their constructors need them, and injects the application.
 * Activity, fragment, service and ViewModel components are made from it through Hilt's component
 * managers (the builder entry points below), which is how activities, fragments and services reach
 * it.
 */
class AppComponent(val application: Application) : AppComponentBase(), GeneratedComponent,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    SaltIMApplicationInjector,
    HelloTask.HelloTaskEntryPoint,
    PushMessagingService.PushEntryPoint,
    InjectingEditText.EditTextInjector {

    // ----- Object graph (begin) -----
    val preferenceService by lazy { PreferenceService(application) }
    /**
     * Every entry is a Kotlin lazy delegate in the default synchronized mode. Its initializer runs
     * once, on the first read from any thread, and every later read returns that instance. So
     * declaration order does not decide construction order; the first read does, and each
     * initializer builds whatever it reads. If an initializer throws, nothing is cached and the
     * next read runs it again. A chain of reads that reaches the same entry again recurses on that
     * thread until the stack overflows, so the graph must stay acyclic.
     */
    val deviceService by lazy { DeviceService(application) }
    val deviceInfoProvider by lazy { DeviceInfoProvider() }
    val resourceService by lazy { ResourceService(application) }
    val systemService by lazy { SystemService(application) }
    val permissionService by lazy { PermissionService(application) }
    val contextProvider by lazy { ContextProvider(application) }
    /**
     * This single scope object is given to every initializer below that takes mainScope, from
     * broadcastMessageService through markBroadcastsAsReadUseCase.
     */
    val mainScope by lazy { MainScope() }
    /**
     * In this graph only dialogFactory reads ioScope.
     */
    val ioScope by lazy { IoScope() }
    val timeService by lazy { TimeService() }
    val themeService by lazy { ThemeService() }
    val muteService by lazy { MuteService(application) }
    val activityService by lazy { ActivityService(preferenceService) }
    val lockScreenPauseService by lazy { LockScreenPauseService() }
    val autoLockTimeoutService by lazy { AutoLockTimeoutService(preferenceService) }
    val biometricKeyStore by lazy { BiometricKeyStore(resourceService, systemService) }
    val diagnosticsService by lazy { DiagnosticsService(application, preferenceService) }
    val timberTreeProvider by lazy { TimberTreeProvider(deviceService) }
    /**
     * The AppDatabase DAO getters run when each repository is first read, not when AppComponent is
     * constructed.
     */
    val attachmentRepository by lazy { AttachmentRepository(AppDatabase.getAttachmentDao()) }
    val groupRepository by lazy { GroupRepository(AppDatabase.getGroupDao()) }
    val groupMemberRepository by lazy { GroupMemberRepository(AppDatabase.getGroupMemberDao()) }
    /**
     * contactRepository takes the message DAO as well as the contact DAO.
     */
    val contactRepository by lazy { ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao()) }
    /**
     * Arguments are evaluated left to right, so the first read fetches the three DAOs, then builds
     * groupRepository and then contactRepository if they are not built yet.
     */
    val messageRepository by lazy { MessageRepository(AppDatabase.getMessageDao(), AppDatabase.getAttachmentDao(), AppDatabase.getBroadcastMessageDao(), groupRepository, contactRepository) }
    val callRecordRepository by lazy { CallRecordRepository(AppDatabase.getCallDao(), AppDatabase.getConferenceParticipantDao(), AppDatabase.getContactDao()) }
    /**
     * contactGroupIndex and callRecordRepository each fetch the conference participant DAO on
     * their own first read.
     */
    val contactGroupIndex by lazy { ContactGroupIndex(AppDatabase.getConferenceParticipantDao()) }
    val rosterCircleRepository by lazy { RosterCircleRepository(AppDatabase.getRosterCircleDao()) }
    /**
     * roomRepository and groupRepository each get the group DAO through their own getGroupDao
     * call.
     */
    val roomRepository by lazy { RoomRepository(AppDatabase.getGroupDao()) }
    val chatRepository by lazy { ChatRepository() }
    val mediaRepository by lazy { MediaRepository() }
    val settingsRepository by lazy { SettingsRepository() }
    /**
     * This one instance reaches outgoingVelvatorHandler and burnManager, and the application as
     * sessionHelper.
     */
    val keyBackupRecipientResolver by lazy { KeyBackupRecipientResolver(groupRepository, groupMemberRepository) }
    val utilsService by lazy { UtilsService(messageRepository) }
    /**
     * The first read also reads baseRetrofit, which builds baseHttpClient and the portal Retrofit.
     * The RemoteDataSource made inline belongs to this service alone; no other entry can reach it.
     */
    val rosterService by lazy { RosterService(RemoteDataSource(ApiModule_GetRosterApiFactory.getRosterApi(baseRetrofit), deviceService, preferenceService), preferenceService) }
    /**
     * broadcastMessageService takes the DAO session itself rather than a single DAO; the
     * application receives it as channelRepository.
     */
    val broadcastMessageService by lazy { BroadcastMessageService(preferenceService, mainScope, AppDatabase.getDaoSession()) }
    val helloService by lazy { HelloService(deviceService) }
    val verifyService by lazy { VerifyService() }
    val saltAccountService by lazy { SaltAccountService(application) }
    /**
     * Reading syncTokenService builds deviceInfoProvider and saltAccountService;
     * cloudMessagingHandler reads it in turn.
     */
    val syncTokenService by lazy { SyncTokenService(deviceInfoProvider, saltAccountService) }
    val reportLoader by lazy { ReportLoader(preferenceService, mainScope) }
    val brokerService by lazy { BrokerService() }
    val cloudMessagingHandler by lazy { CloudMessagingHandler(application, syncTokenService, mainScope) }
    val saltAccountVerifier by lazy { SaltAccountVerifier(saltAccountService) }
    /**
     * fileService, stanzaMailer, mailer and callSignalSender all get this one holder, and the
     * application gets it as xmppConnectionService.
     */
    val xmppConnectionHolder by lazy { XmppConnectionHolder() }
    val textBuffer by lazy { TextBuffer() }
    val pdfPreviewProvider by lazy { PDFPreviewProvider(application) }
    /**
     * attachmentNames, zipService and messageAdapterService all wrap this same fileService.
     * textBuffer is the same object every SaltEditText receives as appConfig.
     */
    val fileService by lazy { FileService(application, textBuffer, xmppConnectionHolder, pdfPreviewProvider, deviceInfoProvider, attachmentRepository, preferenceService) }
    val attachmentNames by lazy { AttachmentNames(fileService) }
    val retentionPolicy2 by lazy { RetentionPolicy2(preferenceService) }
    /**
     * Read chain: retentionPolicy2, then unsentStanzaRepository, then stanzaMailer, then
     * mailerService.
     */
    val unsentStanzaRepository by lazy { UnsentStanzaRepository(retentionPolicy2, preferenceService) }
    /**
     * burnManager receives stanzaMailer directly as well, so it and mailerService share one
     * instance.
     */
    val stanzaMailer by lazy { StanzaMailer(xmppConnectionHolder, unsentStanzaRepository, messageRepository) }
    val mailerService by lazy { MailerService(stanzaMailer) }
    val olmSessionRecordRepository by lazy { OlmSessionRecordRepository(AppDatabase.getOlmSessionRecordDao()) }
    val olmAccountRecordRepository by lazy { OlmAccountRecordRepository(AppDatabase.getOlmAccountRecordDao()) }
    val olmNetworkUtils by lazy { OlmNetworkUtils(olmSessionRecordRepository, olmAccountRecordRepository) }
    /**
     * The olm record repositories and olmNetworkUtils built here are the same ones olmService
     * gets. incomingErrorHandlerDeps also gets the session record repository.
     */
    val messageEncryptor by lazy { MessageEncryptor(messageRepository, olmSessionRecordRepository, olmNetworkUtils) }
    val mpopService by lazy { MpopService(preferenceService, contactRepository) }
    /**
     * Reading this builds fileService, the mailer chain, messageEncryptor and mpopService.
     * unsentMessageHandler, connectionSubscriber, mailer and incomingErrorHandlerDeps all share
     * the result.
     */
    val outgoingVelvatorHandler by lazy { OutgoingVelvatorHandler(messageRepository, attachmentRepository, fileService, mailerService, messageEncryptor, keyBackupRecipientResolver, groupRepository, contactRepository, mpopService) }
    val unsentMessageHandler by lazy { UnsentMessageHandler(mainScope, mailerService, outgoingVelvatorHandler, preferenceService, retentionPolicy2, unsentStanzaRepository, messageRepository) }
    /**
     * messageProcessor reaches outgoingVelvatorHandler through unsentMessageHandler, so its first
     * read builds the whole outgoing send path.
     */
    val messageProcessor by lazy { MessageProcessor(messageRepository, unsentMessageHandler, unsentStanzaRepository, mailerService, mainScope) }
    val olmPreKeyManager by lazy { OlmPreKeyManager(messageRepository) }
    val mpopSender by lazy { MpopSender(mpopService, mailerService) }
    val connectionSubscriber by lazy { ConnectionSubscriber(outgoingVelvatorHandler, mailerService, messageRepository) }
    val readReceiptSubscriber by lazy { ReadReceiptSubscriber(messageRepository, mailerService, preferenceService) }
    /**
     * Only olmPreKeyManager, mpopSender, the two subscribers and callRecordRepository can be new
     * here; the rest are shared with the send path.
     */
    val mailer by lazy { Mailer(outgoingVelvatorHandler, messageRepository, xmppConnectionHolder, olmPreKeyManager, mpopSender, callRecordRepository, connectionSubscriber, readReceiptSubscriber) }
    val olmService by lazy { OlmService(olmAccountRecordRepository, olmSessionRecordRepository, olmNetworkUtils, olmPreKeyManager, preferenceService) }
    /**
     * EventBusPoster is passed by name rather than constructed here, as it is for the other
     * handlers and repositories that take it.
     */
    val incomingBurnHandler by lazy { IncomingBurnHandler(mainScope, EventBusPoster, mpopService, contactRepository, callRecordRepository, messageRepository) }
    val conferenceStateHolder by lazy { ConferenceStateHolder(groupRepository) }
    val incomingGroupUpdateHandler by lazy { IncomingGroupUpdateHandler(mainScope, conferenceStateHolder, contactRepository, resourceService, mpopService, groupMemberRepository, messageRepository) }
    val chatEventHandler by lazy { ChatEventHandler(groupRepository, EventBusPoster) }
    val settingsSyncHandler by lazy { SettingsSyncHandler(preferenceService) }
    val incomingErrorHandlerDeps by lazy { IncomingErrorHandlerDeps(mainScope, EventBusPoster, preferenceService, outgoingVelvatorHandler, contactRepository, messageRepository, olmSessionRecordRepository) }
    /**
     * Reading mailbox builds olmService and the four incoming handlers, including
     * conferenceStateHolder. The DeliveryNotifierService made inline belongs to this mailbox only.
     */
    val mailbox by lazy { Mailbox(olmService, messageRepository, attachmentRepository, callRecordRepository, mpopService, retentionPolicy2, incomingBurnHandler, incomingGroupUpdateHandler, chatEventHandler, settingsSyncHandler, incomingErrorHandlerDeps, DeliveryNotifierService(deviceService)) }
    /**
     * The first read reads baseRetrofit. deviceRepository and dialogFactory share this
     * dataService.
     */
    val dataService by lazy { DataService(ApiModule_GetMPopApiFactory.getMPopApi(baseRetrofit), deviceService) }
    val recipientLookup by lazy { RecipientLookup(messageRepository) }
    /**
     * JidUtils, like EventBusPoster, is passed by name rather than constructed here.
     */
    val burnManager by lazy { BurnManager(JidUtils, mpopService, contactRepository, mailerService, recipientLookup, preferenceService, contactGroupIndex, callRecordRepository, groupRepository, messageRepository, stanzaMailer, keyBackupRecipientResolver) }
    val ixrolixService by lazy { IxrolixService(application, mainScope, contactRepository, messageRepository, groupMemberRepository, groupRepository, contactGroupIndex, EventBusPoster) }
    val devSettingsService by lazy { DevSettingsService(preferenceService, messageRepository, contactRepository, groupRepository, groupMemberRepository, mainScope) }
    val iManageService by lazy { IManageService(application, preferenceService) }
    val wakeLockHolder by lazy { WakeLockHolder(application) }
    /**
     * peerHandlerService and peerConnectionHelper share the one wakeLockHolder.
     */
    val peerHandlerService by lazy { PeerHandlerService(application, wakeLockHolder) }
    val callSignalSender by lazy { CallSignalSender(xmppConnectionHolder) }
    val callLayoutHelper by lazy { CallLayoutHelper() }
    val callThreadHolder by lazy { CallThreadHolder(callLayoutHelper) }
    val videoContextService by lazy { VideoContextService() }
    /**
     * peerConnectionClient, webRtcCallService and peerConnectionHelper all receive this capture
     * service, built on the shared videoContextService.
     */
    val videoCaptureService by lazy { VideoCaptureService(application, videoContextService) }
    val peerConnectionClient by lazy { PeerConnectionClient(application, preferenceService, videoContextService, videoCaptureService) }
    val webRtcCallService by lazy { WebRtcCallService(preferenceService, videoCaptureService) }
    val callAudioManager by lazy { CallAudioManager(application) }
    val holdTonePlayer by lazy { HoldTonePlayer() }
    /**
     * callPresenter is a getter declared after the graph; reading it here builds callScreens.
     * Referring to a later property is fine because the lambda runs on first read, not during
     * construction.
     */
    val peerConnectionHelper by lazy { PeerConnectionHelper(callSignalSender, callThreadHolder, peerConnectionClient, webRtcCallService, videoCaptureService, callRecordRepository, wakeLockHolder, callAudioManager, holdTonePlayer, callPresenter) }
    /**
     * peerConnectionHolder, callStateChecker, timeoutDisconnectService and
     * autoLockActivityCallbacks all share one peerConnectionHelper.
     */
    val peerConnectionHolder by lazy { PeerConnectionHolder(peerConnectionHelper, peerHandlerService) }
    val callStateHolder by lazy { CallStateHolder() }
    val callStateChecker by lazy { CallStateChecker(peerConnectionHelper) }
    val callEventBus by lazy { CallEventBus() }
    val microphoneWakeLock by lazy { MicrophoneWakeLock(application) }
    val ringtoneHolder by lazy { RingtoneHolder(application) }
    val callActionButtonService by lazy { CallActionButtonService() }
    val conferenceService by lazy { ConferenceService(contactRepository) }
    val callManager2 by lazy { CallManager2() }
    val timeoutDisconnectService by lazy { TimeoutDisconnectService(peerHandlerService, peerConnectionHelper, mainScope) }
    /**
     * This instance is the CallPresenter that peerConnectionHelper gets.
     */
    val callScreens by lazy { CallScreens(application, contactRepository) }
    val notificationDeps by lazy { NotificationDeps(application) }
    /**
     * The NotificationRaisedNotifierService made inline is owned by this service and is not shared
     * with the mailbox's notifier.
     */
    val notificationService by lazy { NotificationService(application, preferenceService, messageRepository, contactRepository,
        NotificationRaisedNotifierService(deviceService), muteService) }
    val loggingSetup by lazy { LoggingSetup(timberTreeProvider, preferenceService, deviceService, saltAccountService, messageRepository) }
    /**
     * Its first read builds peerConnectionHelper, and with it the whole call stack, if nothing has
     * done so yet.
     */
    val autoLockActivityCallbacks by lazy { AutoLockActivityCallbacks(lockScreenPauseService, peerConnectionHelper, peerHandlerService, preferenceService, autoLockTimeoutService) }
    /**
     * Reading dialogFactory reads dataService, which reads baseRetrofit. So the first
     * doNotDisturbPrompter read can build the portal HTTP stack.
     */
    val dialogFactory by lazy { DialogFactory(resourceService, deviceService, preferenceService, dataService, ioScope, contactRepository) }
    val doNotDisturbPrompter by lazy { DoNotDisturbPrompter(systemService, dialogFactory, preferenceService) }
    /**
     * Only messageAdapterService reads defaultScope.
     */
    val defaultScope by lazy { DefaultScope() }
    val textUtilsService by lazy { TextUtilsService() }
    val messageAdapterService by lazy { MessageAdapterService(timeService, systemService, defaultScope, preferenceService, fileService, mpopService, textUtilsService, messageRepository, groupRepository, groupMemberRepository, contactRepository) }
    val mailerHolder by lazy { MailerHolder(mailerService) }
    val markBroadcastsAsReadUseCase by lazy { MarkBroadcastsAsReadUseCase(mainScope, mailerHolder, preferenceService, mpopService) }
    /**
     * Read chain: readReceiptDeps, then markBroadcastsAsReadUseCase, then mailerHolder, then the
     * shared mailerService.
     */
    val readReceiptDeps by lazy { ReadReceiptDeps(markBroadcastsAsReadUseCase) }
    val attachmentService by lazy { AttachmentService() }
    val storeHolder by lazy { StoreHolder(messageRepository) }
    /**
     * This is app.messages' MessageRepository, imported under an alias because the graph's
     * messageRepository is the app.attachments2 type, and it wraps that instance.
     */
    val messagesMessageRepository by lazy { MessagesMessageRepository(messageRepository, preferenceService, mpopService) }
    val avatarRepository by lazy { AvatarRepository(ApiModule_GetProfileApiFactory.getProfileApi(baseRetrofit), deviceService) }
    val deviceRepository by lazy { DeviceRepository(dataService) }
    val backupTask by lazy { BackupTask(preferenceService) }
    val restoreTask by lazy { RestoreTask() }
    /**
     * backupHelper gets the same restoreTask instance as the entry above it.
     */
    val backupHelper by lazy { BackupHelper(application, restoreTask) }
    /**
     * This data source reads iManageRetrofit, not baseRetrofit, so it and documentUploader go
     * through the second HTTP client.
     */
    val iManageRemoteDataSource by lazy { IManageRemoteDataSource(application, ApiModule_GetIManageApiFactory.getIManageApi(iManageRetrofit)) }
    val documentUploader by lazy { DocumentUploader(iManageRemoteDataSource) }
    val zipService by lazy { ZipService(fileService) }
    val lastActiveRepository by lazy {
        // The LastActiveRemoteDataSource made inline uses the portal Retrofit and belongs to this
        // repository alone.
        LastActiveRepository(LastActiveRemoteDataSource(ApiModule_GetLastActiveAPIFactory.getLastActiveAPI(baseRetrofit), deviceService), EventBusPoster)
    }
    // ----- Object graph (end) -----

    /** The call screens and notifications PeerConnectionHelper shows a call with. */
    val callPresenter: CallPresenter get() = callScreens

    // ----- Portal (REST) -----
    val baseHttpClient: OkHttpClient by lazy {
        // The lazy caches the client, so each interceptor is made once. Every portal API built
        // from baseRetrofit shares this client.
        RetrofitModule_GetClientFactory.getClient(
            RetrofitModule_ProvideHawkHeaderInterceptorFactory.provideHawkHeaderInterceptor(),
            RetrofitModule_ProvideUserAgentInterceptorFactory.provideUserAgentInterceptor()
        )
    }

    /** Built on first use, once the portal host is known (the base URL is read then). */
    val baseRetrofit: Retrofit by lazy { RetrofitModule_GetRetrofitClientFactory.getRetrofitClient(baseHttpClient) }
    /**
     * The client is built with an access-token interceptor that takes preferenceService.
     */
    val iManageHttpClient: OkHttpClient by lazy {
        // Each IManageModule() here is a separate object; the factory and the interceptor get
        // different instances.
        IManageModule_GetClientFactory.getClient(
            IManageModule(),
            IManageModule_ProvideIManageAccessTokenInterceptorFactory.provideIManageAccessTokenInterceptor(IManageModule(), preferenceService)
        )
    }
    /**
     * Its first read builds iManageHttpClient. A further new IManageModule and preferenceService
     * go to the Retrofit factory.
     */
    val iManageRetrofit: Retrofit by lazy {
        IManageModule_GetRetrofitClientFactory.getRetrofitClient(IManageModule(), iManageHttpClient, preferenceService)
    }
    /**
     * appSettingsRepository is the instance the appSettingsRepository entry point returns.
     */
    val appSettingsRepository by lazy {
        // The data source made inline reads baseRetrofit and saltAccountService on first use of
        // this entry.
        AppSettingsRepository(
            AppSettingsRemoteDataSource(ApiModule_GetAppSettingsApiFactory.getAppSettingsApi(baseRetrofit), saltAccountService),
            EventBusPoster, preferenceService
        )
    }

    /** The workers WorkManager creates with their dependencies, by worker class name. */
    val hiltWorkerFactory by lazy {
        // The map key is the worker's fully qualified class name, and only AttachmentCleanupWorker
        // has an entry. The Provider wrapper defers its lambda, so reading hiltWorkerFactory does
        // not build attachmentRepository.
        HiltWorkerFactory(
            mapOf<String, Provider<WorkerAssistedFactory<out ListenableWorker>>>(
                AttachmentCleanupWorker::class.java.name to Provider {
                    // Each worker request builds a new AttachmentCleanupWorker from the context
                    // and parameters WorkManager passes. attachmentRepository is read only then,
                    // so the first worker may be what builds it.
                    WorkerAssistedFactory { context, params -> AttachmentCleanupWorker(context, params, attachmentRepository) }
                }
            )
        )
    }

    // ----- Components made from this one -----

    override fun activityRetainedComponentBuilder(): ActivityRetainedComponentBuilder =
        ActivityRetainedComponentBuilder { ActivityRetainedComponentImpl(this) }

    /**
     * Each call returns a new builder, so the service stored in one builder is never seen by
     * another.
     */
    override fun serviceComponentBuilder(): ServiceComponentBuilder = object : ServiceComponentBuilder {
        private var service: Service? = null
        // apply stores the service and returns this builder for chaining.
        override fun service(service: Service): ServiceComponentBuilder = apply { this.service = service }
        // service must be called before build; otherwise the !! throws NullPointerException.
        // this@AppComponent names the component, not the anonymous builder.
        override fun build(): ServiceComponent = ServiceComponentImpl(this@AppComponent, service!!)
    }

    /**
     * An empty set gives Hilt no override value, so its default for the fragment context fix
     * applies.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = emptySet()

    /** Makes the activity component of [activity]; the activity retained component asks for it. */
    fun activityComponent(activity: Activity) = ActivityComponentImpl(this, activity)

    // ----- Entry points -----

    override fun helloService() = helloService
    /**
     * Entry points return the shared entries; a call before inject builds the entry at that
     * moment.
     */
    override fun appSettingsRepository() = appSettingsRepository
    override fun saltAccountService() = saltAccountService
    /**
     * This is the same handler the application receives in inject.
     */
    override fun cloudMessagingHandler() = cloudMessagingHandler

    /**
     * Every SaltEditText receives the same shared instances.
     */
    override fun inject(editText: SaltEditText) {
        // dependencies receives deviceService.
        editText.dependencies = deviceService
        // appConfig receives textBuffer, the same instance fileService holds.
        editText.appConfig = textBuffer
        // settings receives the shared preferenceService.
        editText.settings = preferenceService
    }

    // ----- The application -----

    override fun inject(target: SaltIMApplication) {
        // Assignments run top to bottom, and each read builds its entry and anything it needs that
        // is still unbuilt, so most of the graph is created here in this order. This first read
        // builds preferenceService, messageRepository with groupRepository and contactRepository,
        // deviceService and muteService.
        target.notificationService = notificationService
        // Builds the outgoing path: unsentMessageHandler, outgoingVelvatorHandler, fileService,
        // mailerService, messageEncryptor and the olm repositories.
        target.messageProcessor = messageProcessor
        // The mailer reuses the send-path objects built by the previous read.
        target.mailer = mailer
        // Only the worker map is built here; worker dependencies wait for WorkManager's first
        // request.
        target.workerFactory = hiltWorkerFactory
        target.preferenceService = preferenceService
        target.reportLoader = reportLoader
        // The first read builds syncTokenService, and with it deviceInfoProvider and
        // saltAccountService.
        target.cloudMessagingHandler = cloudMessagingHandler
        // Already built by the cloudMessagingHandler read, so this returns that instance;
        // deviceInfoProvider below does the same.
        target.saltAccountService = saltAccountService
        // The verifier wraps the same saltAccountService.
        target.saltAccountVerifier = saltAccountVerifier
        target.ixrolixService = ixrolixService
        // Builds olmService, the incoming handlers and conferenceStateHolder, reusing the olm
        // repositories from the send path.
        target.mailbox = mailbox
        // lockScreenAutoLockTimeoutService receives autoLockTimeoutService, the instance
        // autoLockActivityCallbacks gets later.
        target.lockScreenAutoLockTimeoutService = autoLockTimeoutService
        target.deviceInfoProvider = deviceInfoProvider
        target.fileService = fileService
        target.messageRepository = messageRepository
        target.contactRepository = contactRepository
        target.brokerService = brokerService
        target.groupRepository = groupRepository
        // sessionHelper receives keyBackupRecipientResolver, already built for
        // outgoingVelvatorHandler.
        target.sessionHelper = keyBackupRecipientResolver
        // callRepository receives callRecordRepository, already built for the mailer.
        target.callRepository = callRecordRepository
        target.chatRepository = chatRepository
        // channelRepository receives broadcastMessageService.
        target.channelRepository = broadcastMessageService
        target.groupMemberRepository = groupMemberRepository
        target.rosterCircleRepository = rosterCircleRepository
        target.deviceService = deviceService
        // Builds the call stack: signal sender, thread holder, peer connection client, WebRTC
        // service, capture service, wake lock, audio manager, hold tone player and callScreens
        // through callPresenter.
        target.peerConnectionHelper = peerConnectionHelper
        // Already built as a dependency of peerConnectionHelper's wake-lock sibling chain? No:
        // peerHandlerService is built here if the previous read did not need it, sharing
        // wakeLockHolder with it.
        target.peerHandlerService = peerHandlerService
        target.lockScreenPauseService = lockScreenPauseService
        // timeoutDisconnectService reuses the peerHandlerService and peerConnectionHelper just
        // assigned.
        target.timeoutDisconnectService = timeoutDisconnectService
        // xmppConnectionService receives xmppConnectionHolder, the holder the mailers and call
        // signalling share.
        target.xmppConnectionService = xmppConnectionHolder
        target.diagnosticsService = diagnosticsService
        target.olmService = olmService
        // loggingService receives loggingSetup; of its arguments, only timberTreeProvider is new
        // at this point.
        target.loggingService = loggingSetup
        // activityTrackerService receives autoLockActivityCallbacks, whose five dependencies
        // already exist, so only the callbacks object is built.
        target.activityTrackerService = autoLockActivityCallbacks
        // notificationChannelService receives notificationDeps, a separate object from
        // notificationService.
        target.notificationChannelService = notificationDeps
    }
}

/*
 * Fills the fields of one activity from the app-wide objects that app holds, and makes the objects
 * that belong to that activity alone. Most inject methods set the BaseActivity fields through
 * injectBase first and then the screen's own fields. inject(BaseActivity) sends a screen that
 * arrives by its base type to the overload for its runtime type. Dialogs, audio players and
 * adapters come from small factory functions, so each injection builds new ones tied to activity.
 * The component also builds its fragments' components and the ViewModel factory.
 */
package app.dimens

import android.app.Activity
import androidx.fragment.app.Fragment
import app.audio.MessageAudioPlayer
import app.broadcast.AudioMessageAdapter
import app.broadcast.MessageInfoAdapter
import services.AudioFocusHandler
import services.MediaPlayerProvider
import app.ui.callbacks.ActivityInjector
import app.ui.callbacks.BroadcastChannelInjector
import app.ui.callbacks.BroadcastInfoInjector
import app.ui.callbacks.CallDetailInjector
import app.ui.callbacks.CallInjector
import app.ui.callbacks.CaptureInjector
import app.ui.callbacks.ConferenceCallInjector
import app.ui.callbacks.ConferenceInviteInjector
import app.ui.callbacks.ContactInfoInjector
import app.ui.callbacks.ContactSelectorInjector
import app.ui.callbacks.CreateGroupInjector
import app.ui.callbacks.DeveloperSettingsInjector
import app.ui.callbacks.FindMessageByIdInjector
import app.ui.callbacks.ForwardContactSelectorInjector
import app.ui.callbacks.GroupInfoInjector
import app.ui.callbacks.GroupInviteInjector
import app.ui.callbacks.LauncherInjector
import app.ui.callbacks.LocationInjector
import app.ui.callbacks.LockScreenInjector
import app.ui.callbacks.MainActivityInjector
import app.ui.callbacks.MediaFeedFlowInjector
import app.ui.callbacks.MediaFeedInjector
import app.ui.callbacks.MessageInfoInjector
import app.ui.callbacks.NewBroadcastPostInjector
import app.ui.callbacks.PassCodeSetupInjector
import app.ui.callbacks.SendFileInjector
import app.ui.callbacks.SettingsInjector
import app.ui.callbacks.StatisticsInjector
import app.ui.callbacks.ViewImageInjector
import app.ui.callbacks.ViewPdfInjector
import avatardialog.EditAvatarDialog
import avatars.AvatarEditDialog
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.ConferenceInviteSelectorActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.LockScreenActivity
import com.fenvotor.saltim.ui.activities.MediaFeedActivity
import com.fenvotor.saltim.ui.activities.MediaFeedFlowActivity
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity
import com.fenvotor.saltim.ui.activities.SendFileActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.activities.StatisticsActivity
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponent
import ui.dialogs.AutoLockDialog
import ui.dialogs.BurnOptionsDialog
import ui.dialogs.DialogServices
import ui.dialogs.FontSizeDialog
import ui.dialogs.MuteChatsDialog
import calls.events.actions.EventBusPoster

/**
 * The component of one activity: it injects the activity (the base class's fields, then the
 * activity's own), makes the dialogs and adapters that belong to the activity, makes the components
 * of the activity's fragments and hands out the activity's ViewModel factory.
 */
class ActivityComponentImpl(val app: AppComponent, val activity: Activity) : ActivityComponent, GeneratedComponent,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint,
    DefaultViewModelFactories.ActivityEntryPoint,
    ActivityInjector, LauncherInjector, MainActivityInjector, PassCodeSetupInjector, LockScreenInjector,
    ViewImageInjector, StatisticsInjector, ContactInfoInjector, SettingsInjector, CaptureInjector,
    ConferenceInviteInjector, MediaFeedFlowInjector, MediaFeedInjector, LocationInjector, BroadcastChannelInjector,
    SendFileInjector, GroupInfoInjector, NewBroadcastPostInjector, ConferenceCallInjector, BroadcastInfoInjector,
    MessageInfoInjector, GroupInviteInjector, FindMessageByIdInjector, DeveloperSettingsInjector,
    ViewPdfInjector, ForwardContactSelectorInjector, CreateGroupInjector, CallInjector, CallDetailInjector,
    ContactSelectorInjector {

    // ----- Objects that belong to the activity (new for each injection) -----

    fun muteChatsDialog() = MuteChatsDialog(activity)
    /**
     * Nothing is cached in these factories: each call builds a new object bound to this
     * component's activity, so two injections never share a dialog, player or adapter. The burn
     * dialog also gets the EventBusPoster object and app's burnManager.
     */
    fun burnOptionsDialog() = BurnOptionsDialog(activity, EventBusPoster, app.burnManager)
    fun fontSizeDialog() = FontSizeDialog(activity, app.preferenceService)
    fun autoLockDialog() = AutoLockDialog(activity, app.resourceService, app.preferenceService)
    fun dialogServices() = DialogServices(activity, app.rosterService, app.preferenceService, app.burnManager, app.callRecordRepository)
    /**
     * Each call makes a new EditAvatarDialog from the activity alone; CreateGroupActivity is the
     * screen given one.
     */
    fun editAvatarDialog() = EditAvatarDialog(activity)
    /**
     * Each player gets its own MediaPlayerProvider and AudioFocusHandler, both built on this
     * activity, so players made by separate calls share neither; the repositories and fileService
     * come from app.
     */
    fun messageAudioPlayer() = MessageAudioPlayer(
        activity, MediaPlayerProvider(activity), AudioFocusHandler(activity), app.messageRepository, app.fileService, app.attachmentRepository
    )
    /**
     * Takes the player as a parameter instead of making one, so a caller can give the adapter the
     * same player it stores on the activity, as the message info and find-by-id screens do.
     */
    fun audioMessageAdapter(player: MessageAudioPlayer) =
        AudioMessageAdapter(activity, player, app.permissionService, app.messageAdapterService, null)
    /**
     * MessageInfoActivity and FindMessageByIDActivity each get their own adapter from here.
     */
    fun messageInfoAdapter() = MessageInfoAdapter(activity, app.preferenceService, app.olmSessionRecordRepository, app.groupMemberRepository)

    // ----- Components made from this one -----

    override fun fragmentComponentBuilder(): FragmentComponentBuilder = object : FragmentComponentBuilder {
        // Each fragmentComponentBuilder() call makes one builder object, which holds the fragment
        // passed to fragment() until build(); builders never share a fragment.
        private var fragment: Fragment? = null
        override fun fragment(fragment: Fragment): FragmentComponentBuilder = apply { this.fragment = fragment }
        // build() must follow fragment(): with no fragment set, the !! throws
        // NullPointerException. The new fragment component is given this component, so each
        // fragment's component hangs off its activity's.
        override fun build(): FragmentComponent = FragmentComponentImpl(this@ActivityComponentImpl, fragment!!)
    }

    /**
     * Builds a new factory on each call, from ViewModelComponentImpl's keys and a
     * ViewModelComponentImpl.Builder that is given app, not this per-activity component.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
            ViewModelComponentImpl.keys(), ViewModelComponentImpl.Builder(app)
        )

    // ----- BaseActivity, and the activities that are injected through it -----

    private fun injectBase(target: BaseActivity) {
        // These are the four fields every BaseActivity needs. Each inject method that calls this
        // does so before setting its screen's fields, so the screen-specific assignments always
        // come after the base ones.
        target.themeManager = app.peerConnectionHolder
        target.preferences = app.preferenceService
        target.dataStore = app.lockScreenPauseService
        target.screenSecurityManager = app.activityService
    }

    /**
     * A BaseActivity without an injector base of its own comes here: the base class's fields, then
     * those of its class.
     */
    override fun inject(activity: BaseActivity) {
        // Each branch smart-casts the parameter, which here shadows the component's activity
        // property, so the call goes to the overload for that type. The first matching branch
        // wins. A SingleConversationActivity or GroupConversationActivity takes the
        // AbstractConversationActivity branch. A ConferenceInviteSelectorActivity or
        // GroupInviteSelectorActivity takes the ContactSelectorActivity branch and so receives
        // only injectContactSelector's fields, not those its own overload adds. A type with no
        // branch gets only the BaseActivity fields.
        when (activity) {
            is LockScreenActivity -> inject(activity)
            is MainActivity -> inject(activity)
            is ViewPDFActivity -> inject(activity)
            is ForwardContactSelectorActivity -> inject(activity)
            is CreateGroupActivity -> inject(activity)
            is BackupIntroActivity -> inject(activity)
            is RestoreBackupActivity -> inject(activity)
            is EditGroupActivity -> inject(activity)
            is MediaFeedActivity -> inject(activity)
            is ContactSelectorActivity -> inject(activity)
            is AbstractConversationActivity -> inject(activity)
            else -> injectBase(activity)
        }
    }

    override fun inject(target: LauncherActivity) {
        injectBase(target)
        target.saltAccountService = app.saltAccountService
        target.deviceInfoProvider = app.deviceInfoProvider
    }

    override fun inject(target: MainActivity) {
        injectBase(target)
        // MainActivity's dialogFactory is app's dialogFactory, the same object ContactInfoActivity
        // gets as actionHandler.
        target.notificationService = app.notificationService
        target.doNotDisturbPrompter = app.doNotDisturbPrompter
        target.dialogFactory = app.dialogFactory
    }

    override fun inject(target: PassCodeSetupActivity) {
        injectBase(target)
        // The PIN screen takes app's preferenceService as pinRepository and deviceInfoProvider as
        // pinConfig. That deviceInfoProvider also goes to LauncherActivity and to
        // GroupInfoActivity's settings, so a change to it touches all three screens.
        target.pinRepository = app.preferenceService
        target.pinConfig = app.deviceInfoProvider
    }

    override fun inject(target: LockScreenActivity) {
        injectBase(target)
        target.permissionService = app.permissionService
        target.doNotDisturbService = app.doNotDisturbPrompter
        target.biometricService = app.biometricKeyStore
    }

    override fun inject(target: ViewImageActivity) {
        injectBase(target)
    }

    override fun inject(target: StatisticsActivity) {
        injectBase(target)
        target.userRepository = app.contactRepository
        target.messageStore = app.messageRepository
        target.attachmentRepository = app.attachmentRepository
    }

    override fun inject(target: ContactInfoActivity) {
        injectBase(target)
        target.resourceService = app.resourceService
        target.permissionService = app.permissionService
        target.featureFlags = app.preferenceService
        target.timeService = app.timeService
        // Each injection makes two dialogs for this screen, a MuteChatsDialog and a
        // BurnOptionsDialog, both built on the component's activity, next to app's muteService.
        target.muteDialog = muteChatsDialog()
        target.muteService = app.muteService
        target.burnOptionsDialog = burnOptionsDialog()
        target.avatarLoader = app.fileService
        target.imageLoader = app.burnManager
        target.notificationService = app.mpopService
        target.contactRepository = app.contactRepository
        target.utilsService = app.utilsService
        target.themeService = app.messageRepository
        target.callRepository = app.callRecordRepository
        target.rosterCircleRepository = app.rosterCircleRepository
        target.actionHandler = app.dialogFactory
    }

    override fun inject(target: SettingsActivity) {
        target.resourceService = app.resourceService
    }

    override fun inject(target: CaptureActivity) {
        injectBase(target)
        target.permissionService = app.permissionService
        target.peerHandlerService = app.peerHandlerService
        target.peerConnectionHelper = app.peerConnectionHelper
        target.fileService = app.fileService
    }

    /**
     * Shared by the three selector screens. ContactSelectorActivity uses it alone, while
     * ConferenceInviteSelectorActivity and GroupInviteSelectorActivity call it first and then add
     * contactRepository and their own source, which the plain selector never gets.
     */
    private fun injectContactSelector(target: ContactSelectorActivity) {
        injectBase(target)
        target.participantConverter = app.conferenceService
        target.callManager = app.permissionService
    }

    override fun inject(target: ContactSelectorActivity) {
        injectContactSelector(target)
    }

    override fun inject(target: CallDetailActivity) {
        // conferenceParticipantRepository takes app's contactGroupIndex. Besides the base fields,
        // the call detail screen gets only these four and no call engine objects.
        injectBase(target)
        target.contactRepository = app.contactRepository
        target.conferenceParticipantRepository = app.contactGroupIndex
        target.permissionService = app.permissionService
        target.mpopService = app.mpopService
    }

    override fun inject(target: ConferenceInviteSelectorActivity) {
        injectContactSelector(target)
        target.contactSource = app.mpopService
        target.contactRepository = app.contactRepository
    }

    override fun inject(target: GroupInviteSelectorActivity) {
        injectContactSelector(target)
        target.groupRepository = app.groupRepository
        target.contactRepository = app.contactRepository
    }

    override fun inject(target: MediaFeedFlowActivity) {
        injectBase(target)
        target.fileService = app.fileService
        target.mpopService = app.mpopService
        target.contactRepository = app.contactRepository
        target.messageRepository = app.messageRepository
        // groupChatService is app's keyBackupRecipientResolver here, and in SendFileActivity and
        // ForwardContactSelectorActivity alike.
        target.groupChatService = app.keyBackupRecipientResolver
    }

    override fun inject(target: MediaFeedActivity) {
        injectBase(target)
        target.mediaRepository = app.mediaRepository
        target.contactRepository = app.contactRepository
        target.groupRepository = app.groupRepository
        target.messageRepository = app.messageRepository
        target.themeService = app.themeService
        target.settingsRepository = app.settingsRepository
        target.activityService = app.activityService
    }

    override fun inject(target: LocationActivity) {
        target.permissionService = app.permissionService
    }

    override fun inject(target: BroadcastChannelActivity) {
        injectBase(target)
        target.fileService = app.fileService
        target.groupRepository = app.groupRepository
        target.attachmentRepository = app.attachmentRepository
        // The same broadcastMessageService serves BroadcastInfoActivity and, as
        // broadcastMessageRepository, the conversation screens.
        target.broadcastMessageService = app.broadcastMessageService
    }

    override fun inject(target: SendFileActivity) {
        target.preferenceService = app.preferenceService
        target.outgoingVelvatorHandler = app.outgoingVelvatorHandler
        target.messageRepository = app.messageRepository
        target.fileService = app.fileService
        target.contactRepository = app.contactRepository
        target.groupRepository = app.groupRepository
        target.groupChatService = app.keyBackupRecipientResolver
    }

    override fun inject(target: GroupInfoActivity) {
        injectBase(target)
        target.conferenceService = app.conferenceService
        target.settings = app.deviceInfoProvider
        target.preferences2 = app.preferenceService
        target.sessionService = app.burnManager
        target.groupRepository = app.groupRepository
        target.groupMemberRepository = app.groupMemberRepository
        target.messageRepository = app.messageRepository
        target.contactRepository = app.contactRepository
        target.callManager = app.callManager2
        target.callSettings = app.fileService
        target.muteService = app.muteService
        // connectionManager receives a new MuteChatsDialog built for this activity, from the same
        // factory that supplies ContactInfoActivity's muteDialog.
        target.connectionManager = muteChatsDialog()
        target.permissionService = app.permissionService
    }

    override fun inject(target: NewBroadcastPostActivity) {
        injectBase(target)
        target.permissionService = app.permissionService
        target.fileService = app.fileService
        target.repo = app.groupRepository
    }

    /**
     * Shared by CallActivity and ConferenceCallActivity. BaseCallActivity's inject() casts its
     * component to CallInjector and calls inject(CallActivity), which lands here when that
     * component is this class; its callInjected flag keeps that to once per screen.
     */
    private fun injectCall(target: CallActivity) {
        injectBase(target)
        target.callSoundEffectService = app.holdTonePlayer
        target.permissionService = app.permissionService
        target.preferenceService = app.preferenceService
        target.callLayoutHelper = app.callLayoutHelper
        target.contactRepository = app.contactRepository
        target.callActionButtonService = app.callActionButtonService
        target.callService = app.callStateHolder
        target.callEventBus = app.callEventBus
        target.videoCaptureService = app.videoCaptureService
        target.videoContextService = app.videoContextService
        target.webRTCCallService = app.webRtcCallService
        // This is the peerConnectionHelper that OnInfoClickListener reads the current call's party
        // from when the intent names no contact; CaptureActivity gets the same one.
        target.peerConnectionHelper = app.peerConnectionHelper
        target.peerHandlerService = app.peerHandlerService
        target.lockScreenPauseService = app.lockScreenPauseService
    }

    override fun inject(target: CallActivity) {
        injectCall(target)
    }

    /**
     * Overload choice is static: a ConferenceCallActivity passed as a CallActivity goes to
     * inject(CallActivity) and gets every injectCall field except mpopService, which only this
     * overload sets.
     */
    override fun inject(target: ConferenceCallActivity) {
        injectCall(target)
        target.mpopService = app.mpopService
    }

    override fun inject(target: BroadcastInfoActivity) {
        injectBase(target)
        target.broadcastMessageService = app.broadcastMessageService
        target.groupRepository = app.groupRepository
        target.attachmentRepository = app.attachmentRepository
        target.fileService = app.fileService
    }

    override fun inject(target: MessageInfoActivity) {
        injectBase(target)
        target.resourceService = app.resourceService
        target.fileService = app.fileService
        // The player is stored first, and the adapter is then built from that same field, so the
        // adapter and conversationAudioProgressListener hold one player. Swapping the two lines
        // would give the adapter a field not yet set by this injection.
        target.messageInfoAdapter = messageInfoAdapter()
        target.conversationAudioProgressListener = messageAudioPlayer()
        target.conversationAdapter = audioMessageAdapter(target.conversationAudioProgressListener)
        target.recipientRepository = app.groupMemberRepository
    }

    override fun inject(target: FindMessageByIDActivity) {
        injectBase(target)
        target.resourceService = app.resourceService
        target.fileService = app.fileService
        target.messageInfoAdapter = messageInfoAdapter()
        // Same order as for MessageInfoActivity: one player, shared by the adapter and the
        // progress listener field.
        target.conversationAudioProgressListener = messageAudioPlayer()
        target.conversationAdapter = audioMessageAdapter(target.conversationAudioProgressListener)
        // dataHolder takes app's groupMemberRepository, the object MessageInfoActivity gets as
        // recipientRepository.
        target.dataHolder = app.groupMemberRepository
    }

    override fun inject(target: DeveloperSettingsActivity) {
        injectBase(target)
        target.devSettingsService = app.devSettingsService
        target.permissionService = app.permissionService
        target.loggingService = app.loggingSetup
    }

    override fun inject(target: ViewPDFActivity) {
        injectBase(target)
        target.fileService = app.fileService
        target.attachmentRepository = app.attachmentRepository
    }

    override fun inject(target: ForwardContactSelectorActivity) {
        injectBase(target)
        target.groupRepository = app.groupRepository
        target.contactRepository = app.contactRepository
        target.messageRepository = app.messageRepository
        target.groupChatService = app.keyBackupRecipientResolver
    }

    override fun inject(target: CreateGroupActivity) {
        injectBase(target)
        target.permissionService = app.permissionService
        target.fileService = app.fileService
        target.lockScreenPauseService = app.lockScreenPauseService
        target.contactRepository = app.contactRepository
        target.editAvatarDialog = editAvatarDialog()
    }

    /**
     * This is not an override: conversation screens reach it from inject(BaseActivity). The fields
     * every conversation screen shares come first, including a new MessageAudioPlayer for each
     * screen. The when below then adds the fields of the two known subclasses, and any other
     * subclass keeps only the shared ones.
     */
    fun inject(target: AbstractConversationActivity) {
        injectBase(target)
        target.messageRepository = app.messageRepository
        target.contactRepository = app.contactRepository
        target.groupMemberRepository = app.groupMemberRepository
        target.permissionService = app.permissionService
        target.featureConfig = app.preferenceService
        target.broadcastMessageRepository = app.broadcastMessageService
        target.messageAdapterService = app.messageAdapterService
        target.messageAudioPlayer = messageAudioPlayer()
        target.mailerService = app.mailerService
        target.burnManager = app.burnManager
        target.exportUtils = app.attachmentNames
        target.fileService = app.fileService
        target.replyService = app.textBuffer
        when (target) {
            is SingleConversationActivity -> target.timeService = app.timeService
            is GroupConversationActivity -> {
                target.groupRepository = app.groupRepository
                target.conferenceService = app.conferenceService
            }
        }
    }

    /**
     * Like the conversation screens, the backup intro, restore and group edit screens have no
     * injector overload; they are reached from inject(BaseActivity) by runtime type.
     */
    fun inject(target: BackupIntroActivity) {
        injectBase(target)
        target.preferenceService = app.preferenceService
    }

    fun inject(target: RestoreBackupActivity) {
        injectBase(target)
        target.helper = app.backupHelper
    }

    fun inject(target: EditGroupActivity) {
        injectBase(target)
        target.fileService = app.fileService
        // Built directly on the component's activity, so EditGroupActivity's dialog is an
        // AvatarEditDialog, unlike the EditAvatarDialog that CreateGroupActivity receives from
        // editAvatarDialog().
        target.editAvatarDialog = AvatarEditDialog(activity)
        target.progressController = app.lockScreenPauseService
        target.permissionService = app.permissionService
    }
}

/*
 * Builds the app's constructor-injected ViewModels for Hilt's ViewModel factory. Two lists must
 * agree: the class list in the companion, which keys() turns into class names, and the provider
 * map from getHiltViewModelMap, keyed by the same names through provide. The Builder is handed a
 * SavedStateHandle and builds this component. The factory then looks up the requested class name
 * in the map and calls that Provider, which runs the constructor with objects read from the app
 * component at that moment.
 */
package app.dimens

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.api.di.ApiModule_ExoplayerFactory
import com.fenvotor.saltim.auth.SaltAuthenticatorActivityViewModel
import com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel
import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.media.camera.CameraActivityViewModel
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivityViewModel
import com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragmentViewModel
import com.fenvotor.saltim.ui.pdfviewer.ViewPdfActivityViewModel
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel
import com.fenvotor.saltim.ui.viewmodel.ContactInfoActivityViewModel
import com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel
import com.fenvotor.saltim.ui.viewmodel.NewBroadcastPostActivityViewModel
import com.fenvotor.saltim.ui.viewmodel.ViewVideoFragmentViewModel
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel
import com.fenvotor.saltim.viewmodels.MessageInfoViewModel
import com.fenvotor.saltim.viewmodels.SettingsFragmentViewModel
import calls.events.actions.EventBusPoster
import chat.helpers.JidUtils
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponent
import javax.inject.Provider
import mpop.DeviceManager
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel
import com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel
import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragmentViewModel
import com.fenvotor.saltim.ui.viewmodel.StatisticsActivityViewModel
import usecases.RequestLastActiveUseCase

/**
 * The component of one ViewModel: the factory of every ViewModel whose constructor takes the
 * app's objects, by ViewModel class name. The activity and fragment ViewModel factories ask it for
 * the classes named in [keys]; any other ViewModel is made the default way (no-argument
 * constructor).
 */
class ViewModelComponentImpl(val app: AppComponent, val savedStateHandle: SavedStateHandle) : ViewModelComponent,
    GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {

    companion object {
        /**
         * Adding a ViewModel means adding its class here and a provide entry below. A class listed
         * here with no map entry has no provider to look up, and a map entry whose class is
         * missing here is never asked for.
         */
        private val viewModelClasses = listOf(
            SaltAuthenticatorActivityViewModel::class.java,
            AddFavouritesViewModel::class.java,
            CallTypeFragmentViewModel::class.java,
            CallDetailActivityViewModel::class.java,
            MessageFragmentViewModel::class.java,
            BroadcastChannelActivityViewModel::class.java,
            BroadcastInfoViewModel::class.java,
            ContactInfoActivityViewModel::class.java,
            ForwardContactSelectorActivityViewModel::class.java,
            MessageInfoViewModel::class.java,
            NewBroadcastPostActivityViewModel::class.java,
            ProfileFragmentViewModel::class.java,
            SettingsFragmentViewModel::class.java,
            ValleRoFragmentViewModel::class.java,
            MPopAddDeviceFragmentViewModel::class.java,
            IManageAuthFragmentViewModel::class.java,
            IManageActivityViewModel::class.java,
            IManageWorkspacesFragmentViewModel::class.java,
            IManageFolderFragmentViewModel::class.java,
            CreateGroupActivityViewModel::class.java,
            EditGroupActivityViewModel::class.java,
            ViewPdfActivityViewModel::class.java,
            ViewVideoFragmentViewModel::class.java,
            CameraActivityViewModel::class.java,
            SingleConversationActivityViewModel::class.java,
            GroupConversationActivityViewModel::class.java,
            StatisticsActivityViewModel::class.java
        )

        /**
         * Rebuilt from the list on each call, and duplicates in the list collapse in the set. The
         * names are Class.getName strings, the same form provide uses for map keys, so both sides
         * always spell a class the same way.
         */
        fun keys(): Set<String> = viewModelClasses.map { it.name }.toSet()
    }

    /**
     * Collects the SavedStateHandle, then builds the component. savedStateHandle must be called
     * before build, or the !! there throws a NullPointerException.
     */
    class Builder(private val app: AppComponent) : ViewModelComponentBuilder {
        private var handle: SavedStateHandle? = null
        override fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder = apply { this.handle = handle }
        /**
         * The lifecycle argument is accepted and dropped; returning this keeps chained builder
         * calls working.
         */
        override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle): ViewModelComponentBuilder = this
        override fun build(): ViewModelComponent = ViewModelComponentImpl(app, handle!!)
    }

    /**
     * Every call builds a new map of new Provider objects. No ViewModel exists until a Provider's
     * get runs, and each get runs its constructor again, so no instance is cached here. If two
     * entries shared a key, mapOf would keep the later one.
     */
    override fun getHiltViewModelMap(): Map<String, Provider<ViewModel>> = mapOf(
        provide(SaltAuthenticatorActivityViewModel::class.java) {
            SaltAuthenticatorActivityViewModel(
                app.saltAccountService, app.cloudMessagingHandler, app.verifyService, app.resourceService, app.preferenceService
            )
        },
        provide(AddFavouritesViewModel::class.java) { AddFavouritesViewModel(app.contactRepository) },
        provide(CallTypeFragmentViewModel::class.java) { CallTypeFragmentViewModel(AppDatabase.getCallDao(), app.contactGroupIndex) },
        provide(CallDetailActivityViewModel::class.java) { CallDetailActivityViewModel(AppDatabase.getCallDao(), app.contactGroupIndex) },
        provide(MessageFragmentViewModel::class.java) {
            MessageFragmentViewModel(app.messageRepository, app.notificationService, app.preferenceService)
        },
        provide(BroadcastChannelActivityViewModel::class.java) {
            // The DAO session comes from the static AppDatabase accessor when the provider runs,
            // not from the app component.
            BroadcastChannelActivityViewModel(app.preferenceService, app.readReceiptDeps, AppDatabase.getDaoSession(), app.messageRepository)
        },
        provide(BroadcastInfoViewModel::class.java) { BroadcastInfoViewModel(app.preferenceService) },
        provide(ContactInfoActivityViewModel::class.java) {
            // Each ContactInfoActivityViewModel gets its own RequestLastActiveUseCase, built over
            // the app's last-active repository and IO scope.
            ContactInfoActivityViewModel(RequestLastActiveUseCase(app.lastActiveRepository, app.ioScope), app.xmppConnectionHolder, app.preferenceService)
        },
        provide(ForwardContactSelectorActivityViewModel::class.java) {
            // EventBusPoster and JidUtils are passed by name as object references rather than read
            // from the app component.
            ForwardContactSelectorActivityViewModel(
                app.messageRepository, app.mainScope, app.attachmentService, EventBusPoster, app.resourceService,
                app.groupRepository, app.preferenceService, app.outgoingVelvatorHandler, JidUtils, app.fileService,
                app.attachmentRepository
            )
        },
        provide(MessageInfoViewModel::class.java) {
            MessageInfoViewModel(
                app.storeHolder, app.messagesMessageRepository,
                app.mpopService, app.contactRepository
            )
        },
        provide(NewBroadcastPostActivityViewModel::class.java) { NewBroadcastPostActivityViewModel(app.resourceService) },
        provide(StatisticsActivityViewModel::class.java) { StatisticsActivityViewModel(app.xmppConnectionHolder) },
        provide(ProfileFragmentViewModel::class.java) {
            ProfileFragmentViewModel(app.fileService, app.avatarRepository, app.preferenceService)
        },
        provide(SettingsFragmentViewModel::class.java) {
            SettingsFragmentViewModel(app.rosterService, app.preferenceService, app.appSettingsRepository)
        },
        provide(ValleRoFragmentViewModel::class.java) {
            // app.deviceRepository is read twice: once passed directly and once wrapped in a new
            // DeviceManager built for this ViewModel.
            ValleRoFragmentViewModel(app.deviceRepository, DeviceManager(app.deviceRepository), app.preferenceService, app.deviceService)
        },
        provide(MPopAddDeviceFragmentViewModel::class.java) { MPopAddDeviceFragmentViewModel(app.dataService) },
        provide(IManageAuthFragmentViewModel::class.java) {
            IManageAuthFragmentViewModel(app.preferenceService, app.iManageService, app.documentUploader)
        },
        provide(IManageActivityViewModel::class.java) {
            // The IManage auth, activity and folder ViewModels all take app.documentUploader, and
            // the activity and workspaces ViewModels both take iManageRemoteDataSource.
            IManageActivityViewModel(app.iManageService, app.iManageRemoteDataSource, app.documentUploader, app.fileService, app.preferenceService)
        },
        provide(IManageWorkspacesFragmentViewModel::class.java) {
            IManageWorkspacesFragmentViewModel(app.iManageRemoteDataSource, app.preferenceService)
        },
        provide(IManageFolderFragmentViewModel::class.java) {
            IManageFolderFragmentViewModel(app.preferenceService, app.documentUploader, app.zipService, app.messageRepository)
        },
        provide(CreateGroupActivityViewModel::class.java) { CreateGroupActivityViewModel(app.avatarRepository) },
        provide(EditGroupActivityViewModel::class.java) {
            EditGroupActivityViewModel(app.groupRepository, app.avatarRepository, app.fileService)
        },
        provide(ViewPdfActivityViewModel::class.java) {
            ViewPdfActivityViewModel(app.permissionService, app.preferenceService, app.deviceService, app.fileService)
        },
        provide(ViewVideoFragmentViewModel::class.java) {
            // The player is requested from ApiModule_ExoplayerFactory with the application each
            // time this provider runs, so each ViewModel gets whatever that call returns.
            ViewVideoFragmentViewModel(app.fileService, ApiModule_ExoplayerFactory.exoplayer(app.application))
        },
        provide(CameraActivityViewModel::class.java) {
            CameraActivityViewModel(app.fileService, app.preferenceService, app.outgoingVelvatorHandler, app.textBuffer)
        },
        provide(SingleConversationActivityViewModel::class.java) {
            // Both conversation ViewModels begin with permissions and preferences. The single one
            // then takes xmppConnectionHolder before the outgoing handler, so their argument
            // positions differ from the third argument on.
            SingleConversationActivityViewModel(
                app.permissionService, app.preferenceService, app.xmppConnectionHolder, app.outgoingVelvatorHandler,
                app.fileService, app.lastActiveRepository
            )
        },
        provide(GroupConversationActivityViewModel::class.java) {
            GroupConversationActivityViewModel(
                app.permissionService, app.preferenceService, app.outgoingVelvatorHandler, app.fileService,
                app.groupMemberRepository, app.contactRepository, app.notificationService, app.systemService,
                app.messageRepository
            )
        }
    )

    /**
     * Pairs the class's getName string with a Provider that calls create on every get. For
     * example, provide(BroadcastInfoViewModel::class.java) yields the key
     * BroadcastInfoViewModel::class.java.name and a provider that builds a new
     * BroadcastInfoViewModel on every get.
     */
    private fun provide(viewModelClass: Class<out ViewModel>, create: () -> ViewModel): Pair<String, Provider<ViewModel>> =
        viewModelClass.name to Provider { create() }
}

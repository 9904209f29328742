/*
 * Sets the injectable fields of fragments from two sources: app-wide objects read from the
 * application component, and host-bound objects taken from the activity component or built around
 * the activity. Each inject overload fills one fragment type. The BaseFragment overload routes a
 * fragment by its runtime type to its matching overload, so a caller that only holds a
 * BaseFragment still reaches it. Nothing is cached between calls: every call reads the app
 * component again and builds new adapters and dialogs.
 */
package app.dimens

import androidx.fragment.app.Fragment
import app.broadcast.BroadcastAdapter
import app.broadcast.ConversationListAdapter
import app.invites.BaseContactFragment
import app.invites.BaseFragment
import app.invites.BroadcastChannelsFragment
import app.invites.BroadcastFragmentInjector
import app.invites.CirclesFragment
import app.invites.ContactsFragment
import app.invites.ContactsFragmentInjector
import app.invites.DocumentFragment
import app.invites.ConversationListFragmentInjector
import conversations.ConversationListFragment
import app.invites.FavouritesFragment
import app.invites.FragmentInjector
import app.invites.IManageSettingsFragmentInjector
import app.invites.InviteDialogInjector
import app.invites.InviteFragmentInjector
import app.invites.MessageFragmentInjector
import app.invites.MessagesFragment
import app.invites.PendingInvitesFragment
import app.invites.PendingInvitesInjector
import app.invites.ProfileFragmentInjector
import app.invites.SettingsFragment
import app.invites.ViewVideoFragment
import app.invites.ViewVideoFragmentInjector
import avatars.AvatarEditDialog
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.internal.GeneratedComponent
import invites.FavouritesFragmentInjector
import settings.IManageSettingsFragment
import adapter.WorkspaceAdapter
import app.invites.ContactSelectionHandler
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageWorkspacesFragment
import ui.profile.ProfileFragment

/**
 * The component of one fragment: it injects the fragment (the base class's fields, then the
 * fragment's own) and hands out the fragment's ViewModel factory. Activity-bound objects (dialogs,
 * adapters) come from the host activity's component.
 */
class FragmentComponentImpl(val activityComponent: ActivityComponentImpl, val fragment: Fragment) : FragmentComponent,
    GeneratedComponent, DefaultViewModelFactories.FragmentEntryPoint,
    FragmentInjector, MessageFragmentInjector, InviteDialogInjector, InviteFragmentInjector, PendingInvitesInjector,
    BroadcastFragmentInjector, ViewVideoFragmentInjector, FavouritesFragmentInjector, ProfileFragmentInjector,
    IManageSettingsFragmentInjector, ContactsFragmentInjector, ConversationListFragmentInjector {

    /**
     * Captured once at construction; the inject methods read app-wide services from app and pass
     * activity to the adapters and dialogs they create.
     */
    private val app = activityComponent.app
    private val activity = activityComponent.activity

    /**
     * Delegates to the activity component, so a fragment's ViewModels come from the same factory
     * factory as its host activity's.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        activityComponent.getHiltInternalFactoryFactory()

    /**
     * A BaseFragment without an injector base of its own comes here; one whose class has no
     * injected fields has nothing to set.
     */
    override fun inject(fragment: BaseFragment) {
        // Inside each branch a smart cast makes inject(fragment) resolve to the overload for the
        // narrowed type rather than back to this method; a branch for a type with no overload of
        // its own would recurse here without end. Only the first matching branch runs. A fragment
        // that matches no branch is left untouched.
        when (fragment) {
            is ContactsFragment -> inject(fragment)
            is SettingsFragment -> inject(fragment)
            is ProfileFragment -> inject(fragment)
            is IManageSettingsFragment -> inject(fragment)
            is ConversationListFragment -> inject(fragment)
            is DocumentFragment -> inject(fragment)
            is ContactSelectionHandler -> {
                // These two assignments mirror injectContactBase, so a change to what contact
                // screens receive belongs in both places.
                fragment.contactRepository = app.contactRepository
                fragment.preferenceService = app.preferenceService
            }
            is IManageWorkspacesFragment -> fragment.workspaceAdapter = WorkspaceAdapter()
        }
    }

    /**
     * Fills the two fields that the contact-list fragments share; CirclesFragment then adds its
     * own repository.
     */
    private fun injectContactBase(target: BaseContactFragment) {
        target.contactRepository = app.contactRepository
        target.preferenceService = app.preferenceService
    }

    override fun inject(target: ContactsFragment) {
        injectContactBase(target)
    }

    /**
     * FavouritesFragment, CirclesFragment, MessagesFragment, BroadcastChannelsFragment,
     * PendingInvitesFragment and ViewVideoFragment have no branch of their own in the BaseFragment
     * dispatch, so their fields are set only when a caller picks their overload directly.
     */
    override fun inject(target: FavouritesFragment) {
        injectContactBase(target)
    }

    override fun inject(target: CirclesFragment) {
        injectContactBase(target)
        target.rosterCircleRepository = app.rosterCircleRepository
    }

    override fun inject(target: MessagesFragment) {
        // A new adapter is built around the activity on every call, so injecting the same fragment
        // twice replaces its adapter.
        target.adapter = ConversationListAdapter(activity)
        target.messageHistory = app.burnManager
        target.rosterHelper = app.groupRepository
        target.contactsManager = app.contactRepository
        target.chatStore = app.messageRepository
        target.messageStore = app.keyBackupRecipientResolver
    }

    override fun inject(target: BroadcastChannelsFragment) {
        target.notifications = app.notificationService
        target.broadcastAdapter = BroadcastAdapter(activity)
    }

    override fun inject(target: PendingInvitesFragment) {
        target.userRepository = app.deviceService
        target.preferences = app.preferenceService
    }

    override fun inject(target: SettingsFragment) {
        target.deviceService = app.deviceService
        target.biometricService = app.biometricKeyStore
        target.timberTreeProvider = app.timberTreeProvider
        target.diagnosticsService = app.diagnosticsService
        target.messageRepository = app.messageRepository
        target.preferenceService = app.preferenceService
        target.notificationService = app.notificationService
        // Unlike the app-wide services, the three dialogs come from the activity component, which
        // ties them to the host activity.
        target.dialog = activityComponent.fontSizeDialog()
        target.saltAccountService = app.saltAccountService
        target.burnLogsDialog = activityComponent.dialogServices()
        target.chooseAutoLockDialog = activityComponent.autoLockDialog()
        target.resourceService = app.resourceService
        target.mpopService = app.mpopService
    }

    /**
     * Not an override, because no injector interface declares it; within this class it is reached
     * only from the DocumentFragment branch of the BaseFragment dispatch.
     */
    fun inject(target: DocumentFragment) {
        target.fileService = app.fileService
        target.preferenceService = app.preferenceService
        target.outgoingVelvatorHandler = app.outgoingVelvatorHandler
        target.permissionService = app.permissionService
        target.exportUtils = app.attachmentNames
    }

    override fun inject(target: ViewVideoFragment) {
        target.fileService = app.fileService
        target.exportUtils = app.attachmentNames
        target.preferenceService = app.preferenceService
        target.permissionService = app.permissionService
    }

    override fun inject(target: ProfileFragment) {
        target.devSettingsService = app.devSettingsService
        target.resourceService = app.resourceService
        target.deviceService = app.deviceService
        target.preferenceService = app.preferenceService
        target.saltAccountService = app.saltAccountService
        // A new AvatarEditDialog is constructed around the activity on each call, whereas the
        // Settings dialogs come from the activity component.
        target.avatarEditDialog = AvatarEditDialog(activity)
        target.fileService = app.fileService
        target.lockScreenPauseService = app.lockScreenPauseService
        target.permissionService = app.permissionService
    }

    override fun inject(target: IManageSettingsFragment) {
        target.iManageService = app.iManageService
        target.preferenceService = app.preferenceService
    }

    override fun inject(target: ConversationListFragment) {
        target.contactRepository = app.contactRepository
    }
}

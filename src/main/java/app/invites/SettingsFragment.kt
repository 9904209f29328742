/*
 * Settings screen fragment that shows stored preferences as rows of switches and state labels, and
 * writes the user's changes back. onViewCreated binds every view and hides the feature-gated
 * cards. onResume then registers with EventBus and calls the update methods, which read values
 * from preferenceService, SettingsStore or system services into the views and attach this fragment
 * as listener. Taps reach onClick, which flips switches, toggles simple flags or opens dialogs,
 * system screens and activities. Switch changes reach onCheckedChanged, which stores the new value
 * and calls that row's update method again. Dialog callbacks, the PIN setup result and EventBus
 * events also route back into the update methods, so the views must be bound before any of these
 * run.
 */
package app.invites

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels

import com.cascade.secure.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.fenvotor.saltim.viewmodels.SettingsFragmentViewModel

import account.SaltAccountService
import config.PortalConfig
import app.conversation.listeners.ActionClickListener3
import app.conversation.listeners.SecondaryClickListener
import app.conversation.listeners.ToggleClickListener
import com.cascade.secure.databinding.FragmentSettingsBinding
import app.diagnostics.DiagnosticsService
import logging.TimberTreeProvider
import app.messaging.MpopService
import app.misc.MultiClickListener
import app.notification.NotificationService
import services.DeviceService
import preferences.PreferenceService
import app.attachments2.MessageRepository
import resources.ResourceService
import app.security.BiometricKeyStore
import app.audio2.SecurePrefsHolder
import ui.dialogs.AutoDeleteDialog
import ui.dialogs.AutoLockDialog
import ui.dialogs.AutoBurnDialog as BurnDialog
import ui.dialogs.DialogServices
import ui.dialogs.FontSizeDialog
import ui.dialogs.PasswordDialog
import ui.dialogs.VideoQualityDialog
import app.ui.util.ThemeUtils
import views.ViewUtils2 as ViewUtils

import calls.events.actions.AppSettingsUpdatedEvent
import calls.events.actions.AvatarUpdatedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.inject.Inject

/**
 * Implements the click, checked-change and dialog callback interfaces itself, so one instance is
 * passed as the listener everywhere. The view ID, or the callback method, decides what happens.
 * Views are bound in onViewCreated, so any method that touches them must run after that.
 */
class SettingsFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, FontSizeDialog.FontSizeListener, VideoQualityDialog.VideoQualityCallback, BurnDialog.Callback, AutoDeleteDialog.Callback {

    /**
     * Scoped to this fragment by viewModels(). Its preferenceService drives card visibility in
     * onViewCreated, and it also carries the roster refresh and the MPOP settings update.
     */
    private val settingsViewModel: SettingsFragmentViewModel by viewModels()
    /**
     * Read once, when the fragment object is constructed, from the default shared preferences; a
     * later change to server_enforced_remote_logging is not seen by this instance. When true,
     * remote logging is shown as on whatever the user's own remote_logging value is, and taps on
     * the row only show a toast.
     */
    val remoteLoggingEnforced: Boolean = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
            .getBoolean("server_enforced_remote_logging", false)

    // Services
    @Inject
    lateinit var deviceService: DeviceService

    @Inject
    lateinit var biometricService: BiometricKeyStore

    @Inject
    lateinit var timberTreeProvider: TimberTreeProvider

    @Inject
    lateinit var diagnosticsService: DiagnosticsService

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var preferenceService: PreferenceService

    @Inject
    lateinit var notificationService: NotificationService

    /**
     * One injected instance is reused for every open. onClick reassigns its callback to this
     * fragment before each show, so onFontSizeChanged re-renders the font size row.
     */
    @Inject
    lateinit var dialog: FontSizeDialog

    @Inject
    lateinit var saltAccountService: SaltAccountService

    /**
     * Shown as-is by the burn-all-history card; this fragment sets no callback on it and refreshes
     * no row afterwards.
     */
    @Inject
    lateinit var burnLogsDialog: DialogServices

    /**
     * Its listener is replaced each time the row is tapped, so a selection re-renders the
     * auto-lock row through updateAutolockTimeoutState.
     */
    @Inject
    lateinit var chooseAutoLockDialog: AutoLockDialog

    @Inject
    lateinit var resourceService: ResourceService

    @Inject
    lateinit var mpopService: MpopService

    /**
     * Must be assigned by the hosting code before the user taps the alias section or the
     * find-message card. Both handlers call it directly, and reading an unassigned lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settingsClickListener: SettingsActivity.SettingsNavigationListener

    // UI Components
    private lateinit var avatar: AvatarViewGroup
    private lateinit var aliasSection: ConstraintLayout
    private lateinit var alias: SaltTextView
    private lateinit var mpopSettings: CardView
    private lateinit var imanageSettings: CardView
    private lateinit var manageLocalStorage: CardView
    private lateinit var findMessageById: CardView
    private lateinit var settingsBackupCardView: CardView
    private lateinit var purgeAndFetch: CardView
    private lateinit var submitReport: CardView
    private lateinit var burnAllHistory: CardView
    private lateinit var developerSettings: CardView
    private lateinit var buildSettings: CardView
    private lateinit var remoteLogging: SaltTextView
    private lateinit var remoteLoggingState: SwitchCompat
    private lateinit var remoteLoggingDescription: TextView
    private lateinit var submitCrashesState: SwitchCompat
    private lateinit var overrideDoNotDisturbTitle: SaltTextView
    private lateinit var overrideDoNotDisturbState: SaltTextView
    private lateinit var showNotificationPreviewsTitle: SaltTextView
    lateinit var showNotificationPreviewsState: SwitchCompat
    private lateinit var privacy: CardView
    private lateinit var enablePinTitle: SaltTextView
    private lateinit var enablePinState: SwitchCompat
    private lateinit var enablePinBottomDivider: View
    private lateinit var enableDuressPinState: SwitchCompat
    private lateinit var enableDuressPinTitle: SaltTextView
    private lateinit var enableDuressPinBottomDivider: View
    private lateinit var resetAppTitle: SaltTextView
    private lateinit var resetAppDescription: SaltTextView
    private lateinit var resetAppState: SwitchCompat
    private lateinit var resetAppBottomDivider: View
    private lateinit var enableBiometricsTitle: SaltTextView
    private lateinit var enableBiometricState: SwitchCompat
    private lateinit var enableBiometricBottomDivider: View
    private lateinit var resetPinTitle: SaltTextView
    private lateinit var resetPinBottomDivider: View
    private lateinit var autolockTimeoutTitle: SaltTextView
    private lateinit var autolockTimeoutState: SaltTextView
    private lateinit var fontSizeTitle: SaltTextView
    private lateinit var fontSizeState: SaltTextView
    private lateinit var alwaysShowTimeTitle: SaltTextView
    private lateinit var alwaysShowTimeState: SaltTextView
    private lateinit var compressImagesTitle: SaltTextView
    private lateinit var compressImagesState: SwitchCompat
    private lateinit var videoQualityTitle: SaltTextView
    private lateinit var videoQualityState: SaltTextView
    private lateinit var autoBurnTitle: SaltTextView
    private lateinit var autoBurnState: SaltTextView
    private lateinit var autoDeleteTitle: SaltTextView
    private lateinit var autoDeleteState: SaltTextView
    private lateinit var joinConferenceToneTitle: SaltTextView
    private lateinit var joinConferenceToneState: SwitchCompat
    private lateinit var leaveConferenceToneTitle: SaltTextView
    private lateinit var leaveConferenceToneState: SwitchCompat
    private lateinit var notificationGeneralTitle: SaltTextView
    private lateinit var notificationGeneralState: SaltTextView
    private lateinit var notificationCallsLayout: ConstraintLayout
    private lateinit var notificationCallsTitle: SaltTextView
    private lateinit var notificationCallsState: SaltTextView
    private lateinit var notificationCallStateTitle: SaltTextView
    private lateinit var notificationCallStateState: SaltTextView
    private lateinit var notificationMessagesLayout: ConstraintLayout
    private lateinit var notificationMessagesTitle: SaltTextView
    private lateinit var notificationMessagesState: SaltTextView
    private lateinit var notificationInAppPopTitle: SaltTextView
    private lateinit var notificationInAppPopState: SwitchCompat
    private lateinit var notificationReceivePopTitle: SaltTextView
    private lateinit var notificationReceivePopState: SwitchCompat
    private lateinit var chatSettings: CardView
    private lateinit var dataUsageSettings: CardView
    private lateinit var autoBurnSettings: CardView
    private lateinit var conversationCallTonesSettings: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title is set before super.onCreate, so it is in place from the fragment's first
        // creation step; requireActivity() needs the fragment to be attached, which holds by
        // onCreate.
        requireActivity().setTitle(getString(R.string.settings))
        super.onCreate(savedInstanceState)
    }

    /**
     * Only the binding's root view is kept; the binding object is dropped, and onViewCreated looks
     * up every view again by ID.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentSettingsBinding.inflate(inflater, container, false).root

    /**
     * Binds every lateinit view field that onResume, onClick and the update methods use, then
     * applies the feature flags that are read only once per view creation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        avatar = view.findViewById(R.id.avatar)
        val notificationSettings: View = view.findViewById(R.id.notification_settings)
        aliasSection = view.findViewById(R.id.alias_section)
        alias = view.findViewById(R.id.alias)
        mpopSettings = view.findViewById(R.id.mpop_settings)
        imanageSettings = view.findViewById(R.id.imanage_settings)
        manageLocalStorage = view.findViewById(R.id.settings_manage_local_attachments_card_view)
        findMessageById = view.findViewById(R.id.settings_find_message_by_id_card_view)
        settingsBackupCardView = view.findViewById(R.id.settings_backup_card_view)
        purgeAndFetch = view.findViewById(R.id.purge_and_fetch)
        submitReport = view.findViewById(R.id.submit_report)
        burnAllHistory = view.findViewById(R.id.burn_all_history)
        developerSettings = view.findViewById(R.id.developer_settings)
        buildSettings = view.findViewById(R.id.build_settings)
        val buildState: SaltTextView = view.findViewById(R.id.build_state)
        remoteLogging = view.findViewById(R.id.remote_logging)
        remoteLoggingState = view.findViewById(R.id.remote_logging_state)
        remoteLoggingDescription = view.findViewById(R.id.remote_logging_description)
        submitCrashesState = view.findViewById(R.id.submit_crashes_state)
        overrideDoNotDisturbTitle = view.findViewById(R.id.override_do_not_disturb_title)
        overrideDoNotDisturbState = view.findViewById(R.id.override_do_not_disturb_state)
        showNotificationPreviewsTitle = view.findViewById(R.id.show_notification_previews_title)
        showNotificationPreviewsState = view.findViewById(R.id.show_notification_previews_state)
        privacy = view.findViewById(R.id.privacy)
        enablePinTitle = view.findViewById(R.id.enable_pin_title)
        enablePinState = view.findViewById(R.id.enable_pin_state)
        enablePinBottomDivider = view.findViewById(R.id.enable_pin_bottom_divider)
        enableDuressPinState = view.findViewById(R.id.enable_duress_pin_state)
        enableDuressPinTitle = view.findViewById(R.id.enable_duress_pin_title)
        enableDuressPinBottomDivider = view.findViewById(R.id.enable_duress_pin_bottom_divider)
        resetAppTitle = view.findViewById(R.id.reset_app_title)
        resetAppDescription = view.findViewById(R.id.reset_app_description)
        resetAppState = view.findViewById(R.id.reset_app_state)
        resetAppBottomDivider = view.findViewById(R.id.reset_app_bottom_divider)
        enableBiometricsTitle = view.findViewById(R.id.enable_biometrics_title)
        enableBiometricState = view.findViewById(R.id.enable_biometric_state)
        enableBiometricBottomDivider = view.findViewById(R.id.enable_biometric_bottom_divider)
        resetPinTitle = view.findViewById(R.id.reset_pin_title)
        resetPinBottomDivider = view.findViewById(R.id.reset_pin_bottom_divider)
        autolockTimeoutTitle = view.findViewById(R.id.autolock_timeout_title)
        autolockTimeoutState = view.findViewById(R.id.autolock_timeout_state)
        fontSizeTitle = view.findViewById(R.id.font_size_title)
        fontSizeState = view.findViewById(R.id.font_size_state)
        alwaysShowTimeTitle = view.findViewById(R.id.always_show_time_title)
        alwaysShowTimeState = view.findViewById(R.id.always_show_time_state)
        compressImagesTitle = view.findViewById(R.id.compress_images_title)
        compressImagesState = view.findViewById(R.id.compress_images_state)
        videoQualityTitle = view.findViewById(R.id.video_quality_title)
        videoQualityState = view.findViewById(R.id.video_quality_state)
        autoBurnTitle = view.findViewById(R.id.auto_burn_title)
        autoBurnState = view.findViewById(R.id.auto_burn_state)
        autoDeleteTitle = view.findViewById(R.id.auto_delete_title)
        autoDeleteState = view.findViewById(R.id.auto_delete_state)
        joinConferenceToneTitle = view.findViewById(R.id.join_conference_tone_title)
        joinConferenceToneState = view.findViewById(R.id.join_conference_tone_state)
        leaveConferenceToneTitle = view.findViewById(R.id.leave_conference_tone_title)
        leaveConferenceToneState = view.findViewById(R.id.leave_conference_tone_state)
        notificationGeneralTitle = view.findViewById(R.id.notification_general_title)
        notificationGeneralState = view.findViewById(R.id.notification_general_state)
        notificationCallsLayout = view.findViewById(R.id.notification_calls_layout)
        notificationCallsTitle = view.findViewById(R.id.notification_calls_title)
        notificationCallsState = view.findViewById(R.id.notification_calls_state)
        notificationCallStateTitle = view.findViewById(R.id.notification_call_state_title)
        notificationCallStateState = view.findViewById(R.id.notification_call_state_state)
        notificationMessagesLayout = view.findViewById(R.id.notification_messages_layout)
        notificationMessagesTitle = view.findViewById(R.id.notification_messages_title)
        notificationMessagesState = view.findViewById(R.id.notification_messages_state)
        notificationInAppPopTitle = view.findViewById(R.id.notification_in_app_pop_title)
        notificationInAppPopState = view.findViewById(R.id.notification_in_app_pop_state)
        notificationReceivePopTitle = view.findViewById(R.id.notification_receive_pop_title)
        notificationReceivePopState = view.findViewById(R.id.notification_receive_pop_state)
        chatSettings = view.findViewById(R.id.chat_settings)
        dataUsageSettings = view.findViewById(R.id.data_usage_settings)
        autoBurnSettings = view.findViewById(R.id.auto_burn_settings)
        conversationCallTonesSettings = view.findViewById(R.id.conversation_call_tones_settings)

        // Update visibility based on view model data
        val showChatSettings = settingsViewModel.preferenceService.isChatEnabled()
        val showDataUsage = settingsViewModel.preferenceService.isDataUsageEnabled()
        val callToneNotifications = settingsViewModel.preferenceService.isCallToneEnabled()

        // Worked case: with chat off and data usage on, the data-usage card is the only one of the
        // three chat-related cards shown, and the messages notification row is hidden. With chat
        // on, the data-usage card shows whatever isDataUsageEnabled returns.
        chatSettings.isVisible = showChatSettings
        dataUsageSettings.isVisible = showChatSettings || showDataUsage
        autoBurnSettings.isVisible = showChatSettings
        // One call-tone flag gates both the conference tone card and the calls notification row.
        conversationCallTonesSettings.isVisible = callToneNotifications
        notificationCallsLayout.isVisible = callToneNotifications
        notificationMessagesLayout.isVisible = showChatSettings
    }

    /**
     * Runs on every return to the foreground. The update methods re-read stored values, so changes
     * made elsewhere, such as in system notification settings, PIN setup or backup, show up here.
     * Registration must stay paired with the unregister in onPause, because EventBus throws when
     * the same subscriber is registered twice.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        // These listeners are set without a hasOnClickListeners guard. Setting the same listener
        // again only replaces it, so each view still ends up with exactly one listener.
        fontSizeTitle.setOnClickListener(this)
        fontSizeState.setOnClickListener(this)
        alwaysShowTimeTitle.setOnClickListener(this)
        alwaysShowTimeState.setOnClickListener(this)

        // updatePinSettings itself calls updateBiometrics, updateResetApp and
        // updateAutolockTimeoutState. updateAutolockTimeoutState is called once more just below
        // and reads the same stored values.
        updateAlias()
        updateFontSizeState()
        updateAlwaysShowTimeState()
        updateCompressImages()
        updateVideoQuality()
        updatePinSettings()
        updateAutoBurnState()
        updateAutoDeleteState()
        updateAutolockTimeoutState()
        updateConferenceTones()
        updateNotifications()

        // The hasOnClickListeners guard keeps an already attached listener instead of setting one
        // again on each resume.
        if (!settingsBackupCardView.hasOnClickListeners()) settingsBackupCardView.setOnClickListener(this)
        if (!purgeAndFetch.hasOnClickListeners()) purgeAndFetch.setOnClickListener(this)
        if (!submitReport.hasOnClickListeners()) submitReport.setOnClickListener(this)
        if (!burnAllHistory.hasOnClickListeners()) burnAllHistory.setOnClickListener(this)

        // Handle developer settings visibility
        developerSettings.isVisible = preferenceService.getBoolean("show_dev_settings", false)
        // Visibility follows show_dev_settings on each resume. The listener is attached even while
        // the card is hidden, so it works as soon as the flag turns on.
        if (!developerSettings.hasOnClickListeners()) developerSettings.setOnClickListener(this)

        // Both methods apply side effects on every resume. updateRemoteLogging plants or uproots
        // the Timber tree, and updateSubmitCrashes turns crash collection on or off. This happens
        // even if the user never touches the switches.
        updateRemoteLogging()
        updateSubmitCrashes()

        // Handle notification policy
        overrideDoNotDisturbTitle.isVisible = true
        overrideDoNotDisturbState.isVisible = true

        if (!overrideDoNotDisturbTitle.hasOnClickListeners()) {
            overrideDoNotDisturbTitle.setOnClickListener(this)
        }
        if (!overrideDoNotDisturbState.hasOnClickListeners()) {
            overrideDoNotDisturbState.setOnClickListener(this)
        }

        // The state text shows whether the app currently holds Do Not Disturb policy access.
        // Tapping the row opens the system access screen, and the next onResume reads the grant
        // again.
        val mNotificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        overrideDoNotDisturbState.text = if (mNotificationManager.isNotificationPolicyAccessGranted) {
            getString(R.string.enabled)
        } else {
            getString(R.string.disabled)
        }

        // These sections are always hidden
        privacy.isVisible = false
        // submitReport and purgeAndFetch keep the click listeners attached above while hidden.
        // Their onClick branches are reached only if something makes these cards visible.
        submitReport.isVisible = false
        purgeAndFetch.isVisible = false

        // Check backup enabled preference
        if (!SettingsStore.getBoolean2("backup_enabled", false)) {
            // When backup_enabled is true nothing here changes the card, so it keeps whatever
            // visibility it already had.
            settingsBackupCardView.isVisible = false
        }

        // Update avatar and other UI elements
        avatar.refresh()
        // The imanageSettings card shows only when isIManageEnabled() returns true. Its click goes
        // to an ActionClickListener3 built with this fragment.
        ViewUtils.setVisible(imanageSettings, preferenceService.isIManageEnabled())
        imanageSettings.setOnClickListener(ActionClickListener3(this, 5))
        manageLocalStorage.setOnClickListener(SecondaryClickListener(this, 3))
        // The lambda reads settingsClickListener when the card is tapped, not when the listener is
        // registered.
        findMessageById.setOnClickListener { settingsClickListener.openFindMessageById() }

        // Handle notification previews setting
        if (!preferenceService.getBoolean("allow_notification_previews", false)) {
            // When previews are not allowed, the row is hidden and its listeners are left as they
            // were.
            ViewUtils.hide(showNotificationPreviewsState)
            ViewUtils.hide(showNotificationPreviewsTitle)
        } else {
            // The switch is loaded from show_notification_previews, default off, and the
            // NotificationPreviewListener built with this fragment handles its changes.
            val showNotificationPreviews = preferenceService.getBoolean("show_notification_previews", false)
            showNotificationPreviewsState.isChecked = showNotificationPreviews
            showNotificationPreviewsTitle.setOnClickListener(ToggleClickListener(this, 2))
            showNotificationPreviewsState.setOnCheckedChangeListener(NotificationPreviewListener(this))
        }

        // Handle MPOP settings
        if (preferenceService.isMPopEnabled()) {
            // When MPOP is off, the card is hidden instead and gets no new listener.
            mpopSettings.setOnClickListener(MultiClickListener(this, 3))
        } else {
            ViewUtils.hide(mpopSettings)
        }
    }

    /**
     * While the fragment is paused, AvatarUpdatedEvent and AppSettingsUpdatedEvent are not
     * delivered to it; the next onResume re-reads state instead.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Dispatch is by view ID, so one branch serves both the title and the state view of a row. IDs
     * that are not listed, and a null view, fall through with no action.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.alias_section -> settingsClickListener.showFirstSection()
            R.id.font_size_title, R.id.font_size_state -> {
                dialog.callback = this
                dialog.show()
            }
            R.id.always_show_time_title, R.id.always_show_time_state -> {
                // Timestamps are toggled straight in preferences and the row is re-rendered, with
                // no switch in between. Example: a stored false becomes true, and the state text
                // changes to the enabled string in the accent color.
                val showTime = preferenceService.getBoolean("show_message_timestamps", false)
                preferenceService.setBoolean("show_message_timestamps", !showTime)
                updateAlwaysShowTimeState()
            }
            // Tapping a title flips its switch. Once updateCompressImages has attached this
            // fragment as the switch's listener, onCheckedChanged persists the new value, so title
            // rows have no write of their own.
            R.id.compress_images_title -> compressImagesState.isChecked = !compressImagesState.isChecked
            R.id.remote_logging, R.id.remote_logging_state -> {
                // When the server enforces remote logging, taps only show a toast. Otherwise the
                // row is re-rendered from stored preferences, and the switch itself persists
                // changes through onCheckedChanged.
                if (!remoteLoggingEnforced) {
                    updateRemoteLogging()
                } else {
                    Toast.makeText(context, R.string.remote_logging_enforced, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.enable_submit_crashes_title -> updateSubmitCrashes()
            R.id.override_do_not_disturb_title, R.id.override_do_not_disturb_state -> {
                // Opens the system Do Not Disturb access screen. The outcome is read back in
                // onResume, not through an activity result.
                startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            }
            R.id.video_quality_title, R.id.video_quality_state -> {
                // A new dialog is built for each tap, using the tapped view's context. The !!
                // holds because a null view cannot match an ID branch. The dialog's callback
                // invokes onQualityChanged here.
                VideoQualityDialog(view!!.context).apply {
                    callback = this@SettingsFragment
                    show()
                }
            }
            R.id.enable_pin_title -> enablePinState.isChecked = !enablePinState.isChecked
            R.id.enable_biometrics_title -> enableBiometricState.isChecked = !enableBiometricState.isChecked
            R.id.reset_app_title, R.id.reset_app_description -> resetAppState.isChecked = !resetAppState.isChecked
            // Opens PassCodeSetupActivity in RESET mode. It is started without a request code, so
            // only the next onResume reflects its outcome.
            R.id.reset_pin_title -> startActivity(PassCodeSetupActivity.IntentBuilder.createIntent(requireContext(), PassCodeSetupActivity.Mode.RESET, false))
            R.id.auto_burn_title, R.id.auto_burn_state -> {
                // BurnDialog is the import alias of AutoBurnDialog; choosing an option calls back
                // into onBurnOptionChosen.
                BurnDialog(view!!.context).apply {
                    callback = this@SettingsFragment
                    show()
                }
            }
            R.id.auto_delete_title, R.id.auto_delete_state -> {
                // Choosing an option calls onRetentionOptionChosen, which re-renders the
                // auto-delete row.
                AutoDeleteDialog(view!!.context).apply {
                    callback = this@SettingsFragment
                    show()
                }
            }
            R.id.autolock_timeout_title, R.id.autolock_timeout_state -> {
                // The anonymous listener replaces any earlier one on the shared dialog, so only
                // the latest fragment view receives onSelected.
                chooseAutoLockDialog.listener = object : AutoLockDialog.AutoLockListener {
                    override fun onSelected() = updateAutolockTimeoutState()
                }
                Timber.i("HOO-Ha: Showing dialog")
                chooseAutoLockDialog.show()
            }
            R.id.join_conference_tone_title -> joinConferenceToneState.isChecked = !joinConferenceToneState.isChecked
            R.id.leave_conference_tone_title -> leaveConferenceToneState.isChecked = !leaveConferenceToneState.isChecked
            R.id.notification_general_title, R.id.notification_general_state, R.id.notification_calls_title, R.id.notification_calls_state, R.id.notification_call_state_title, R.id.notification_call_state_state, R.id.notification_messages_title, R.id.notification_messages_state -> {
                // Every notification row opens the same app notification settings screen, not a
                // per-channel one. The channel states are read again by updateNotifications on the
                // next onResume.
                val context = view!!.context
                startActivity(Intent().apply {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    // The package name goes in under the two plain string keys and under the
                    // platform EXTRA_APP_PACKAGE key, together with the app uid, so settings
                    // screens that read either form find the app.
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                })
            }
            R.id.notification_receive_pop_title -> notificationReceivePopState.isChecked = !notificationReceivePopState.isChecked
            R.id.notification_in_app_pop_title -> notificationInAppPopState.isChecked = !notificationInAppPopState.isChecked
            R.id.purge_and_fetch -> {
                // Drop the stored roster etag so the roster is fetched again in full
                PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext).edit()
                    .putString("roster_etag", null).apply()
                // Runs after the etag removal has been queued with apply(). The
                // RosterRefreshedAction built from this fragment is handed to the view model with
                // the refresh request.
                settingsViewModel.refreshRoster(RosterRefreshedAction(this))
            }
            R.id.settings_backup_card_view -> {
                // A plain activity launch from the fragment's context; no result comes back to
                // this fragment.
                val context = requireContext()
                context.startActivity(Intent(context, BackupActivity::class.java))
            }
            R.id.submit_report -> {
                // A null or empty bug-report address shows a toast and sends nothing.
                val supportEmailAddress: String? = PortalConfig.bugReportEmail
                if (supportEmailAddress.isNullOrEmpty()) {
                    Toast.makeText(context, "Cannot complete action", Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        // The body comes from buildIssueMessageBody, which runs several database
                        // queries synchronously inside this click handler.
                        data = Uri.parse("mailto:" + supportEmailAddress + "?subject=" + "Bug report" + "&body=" + buildIssueMessageBody(requireContext()))
                    }
                    startActivity(Intent.createChooser(intent, "Send Email"))
                }
            }
            R.id.burn_all_history -> {
                burnLogsDialog.show()
            }
            R.id.developer_settings -> {
                // Debug builds skip the unlock check. In other builds the activity opens only when
                // dev_settings_unlocked is already true; otherwise a PasswordDialog is created
                // with the activity and the handler returns.
                if (!deviceService.isDebugBuild) {
                    val unlocked = preferenceService.getBoolean("dev_settings_unlocked", false)
                    if (!unlocked) {
                        // Developer settings have to be unlocked with a password first
                        PasswordDialog(requireActivity())
                        return
                    }
                }
                requireActivity().startActivity(Intent(activity, DeveloperSettingsActivity::class.java))
            }
        }
    }

    /**
     * Builds the plain-text bug report body: a prompt for the user's description, then one "label:
     * value" line each for device, message, contact, network, attachment, group and conversation
     * figures. Every count queries the database synchronously on the calling thread.
     */
    private fun buildIssueMessageBody(context: Context): String {
        val issueDescription = StringBuilder("\nPlease describe the issue:\n\n\n\n")
        issueDescription.append("OS: Android\n")
        // The ANDROID_ID from Settings.Secure is what identifies the device in the report.
        val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        issueDescription.append("Device ID: $androidId\n")
        issueDescription.append("App Version: 11.32.0\n")
        val numberOfMessages = AppDatabase.getMessageDao().count()
        issueDescription.append("Number of Messages: $numberOfMessages\n")
        // Unread means incoming messages (Outgoing is false) whose read time is still null.
        val numberOfUnreadMessages = AppDatabase.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.Outgoing.eq(false))
            .where(MessageDao.Properties.Read_time.isNull())
            .count()
        issueDescription.append("Number of Unread Messages: $numberOfUnreadMessages\n")
        // Queued means outgoing messages that still have no sent time. This query loads the
        // matching rows as a list and takes its size, rather than counting in the query.
        val numberOfQueuedMessages = AppDatabase.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.Outgoing.eq(true))
            .where(MessageDao.Properties.Sent_time.isNull())
            .list().size
        issueDescription.append("Number of Queued Messages: $numberOfQueuedMessages\n")
        val numberOfContacts = AppDatabase.getContactDao().count()
        issueDescription.append("Number of Contacts: $numberOfContacts\n")
        // Stays "Not available" only when a NullPointerException is thrown while getting the
        // connectivity service or its active network. Otherwise it holds the network info's
        // toString().
        var info: String? = "Not available"
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            info = cm.activeNetworkInfo.toString()
        } catch (e: NullPointerException) {
        }
        issueDescription.append("Data Connection: $info\n")
        val numberOfAttachments = AppDatabase.getAttachmentDao().count()
        issueDescription.append("Number of Attachments: $numberOfAttachments\n")
        val numberOfGroupChats = AppDatabase.getGroupDao().count()
        issueDescription.append("Groupchat Count: $numberOfGroupChats\n")
        // The conversation count is the size of the list that getRecentChats returns for the
        // argument passed here.
        val numberOfConversations = messageRepository.getRecentChats("").size
        issueDescription.append("Conversation Count: $numberOfConversations\n")
        return issueDescription.toString()
    }

    /**
     * Called back by VideoQualityDialog after it has stored the new value, so only the row needs
     * re-rendering.
     */
    override fun onQualityChanged() {
        updateVideoQuality()
    }

    /**
     * After re-rendering the auto-burn row, accounts with MPOP enabled also send the change to the
     * view model, stamped with the current time.
     */
    override fun onBurnOptionChosen() {
        updateAutoBurnState()

        if (mpopService.isMPopEnabled()) {
            // The time zone is set to UTC before formatting, so the literal 'Z' in the pattern
            // matches the real offset. Locale.US keeps the digits ASCII whatever the device
            // locale.
            val now: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            settingsViewModel.updateMpopSettings(now)
        }
    }

    override fun onRetentionOptionChosen() {
        // Called back by AutoDeleteDialog; only the auto-delete row is re-rendered.
        updateAutoDeleteState()
    }

    override fun onFontSizeChanged() {
        updateFontSizeState()
    }

    /**
     * Enabled uses the theme's accentedItemColor attribute, falling back to the mainText color;
     * disabled always uses mainText. The cast of activity to Activity throws if the fragment is
     * detached.
     */
    fun updateAlwaysShowTimeState() {
        if (preferenceService.getBoolean("show_message_timestamps", false) == true) {
            alwaysShowTimeState.text = getString(R.string.enabled)
            alwaysShowTimeState.setTextColor(ThemeUtils.getColorFromAttr(requireActivity(), R.attr.accentedItemColor, R.color.mainText))
        } else {
            alwaysShowTimeState.text = getString(R.string.disabled)
            alwaysShowTimeState.setTextColor(ContextCompat.getColor(activity as Activity, R.color.mainText))
        }
    }

    /**
     * Reads burn_settings (default "-1") and maps it to a label by position. The entry at index i
     * of burn_settings_value shows the name at index i of burn_settings_name, except index 0,
     * which shows the tap-to-enable prompt, as an unmatched value does. Example: a stored value
     * equal to the value array's entry at index 3 shows the name at index 3.
     */
    fun updateAutoBurnState() {
        if (!autoBurnTitle.hasOnClickListeners()) {
            autoBurnTitle.setOnClickListener(this)
        }
        if (!autoBurnState.hasOnClickListeners()) {
            autoBurnState.setOnClickListener(this)
        }

        val autoBurnValuesNames = resources.getStringArray(R.array.burn_settings_value)
        val autoBurnNames = resources.getStringArray(R.array.burn_settings_name)
        val settingValue = preferenceService.getString("burn_settings", "-1")
        val displayValue =
            when (settingValue) {
                autoBurnValuesNames[0] -> getString(R.string.tap_to_enable)
                autoBurnValuesNames[1] -> autoBurnNames[1]
                autoBurnValuesNames[2] -> autoBurnNames[2]
                autoBurnValuesNames[3] -> autoBurnNames[3]
                autoBurnValuesNames[4] -> autoBurnNames[4]
                autoBurnValuesNames[5] -> autoBurnNames[5]
                else -> getString(R.string.tap_to_enable)
            }
        autoBurnState.text = displayValue
        val enableViaServer = preferenceService.getBoolean("server_autoburn", false)
        Timber.i("[SETTINGS] Updated auto-burn setting to: $settingValue (${autoBurnState.text}). Enabled via server? $enableViaServer")

        // Disable the control if setting forced by server policy
        autoBurnTitle.isEnabled = !enableViaServer
        autoBurnState.isEnabled = autoBurnTitle.isEnabled
    }

    /**
     * Follows the same scheme as updateAutoBurnState, but for retention_period over nine positions
     * of delete_settings_value and delete_settings_name. Position 0 and unmatched values show the
     * tap-to-enable prompt, and server_set_auto_delete_time disables both views.
     */
    fun updateAutoDeleteState() {
        if (!autoDeleteTitle.hasOnClickListeners()) {
            autoDeleteTitle.setOnClickListener(this)
        }
        if (!autoDeleteState.hasOnClickListeners()) {
            autoDeleteState.setOnClickListener(this)
        }
        val autoDeleteValuesNames = resources.getStringArray(R.array.delete_settings_value)
        val autoBurnNames = resources.getStringArray(R.array.delete_settings_name)
        val settingValue = preferenceService.getString("retention_period", "-1")
        val displayValue =
            when (settingValue) {
                autoDeleteValuesNames[0] -> context?.getString(R.string.tap_to_enable)
                autoDeleteValuesNames[1] -> autoBurnNames[1]
                autoDeleteValuesNames[2] -> autoBurnNames[2]
                autoDeleteValuesNames[3] -> autoBurnNames[3]
                autoDeleteValuesNames[4] -> autoBurnNames[4]
                autoDeleteValuesNames[5] -> autoBurnNames[5]
                autoDeleteValuesNames[6] -> autoBurnNames[6]
                autoDeleteValuesNames[7] -> autoBurnNames[7]
                autoDeleteValuesNames[8] -> autoBurnNames[8]
                else -> getString(R.string.tap_to_enable)
            }
        autoDeleteState.text = displayValue
        val enableViaServer = preferenceService.getBoolean("server_set_auto_delete_time", false)
        Timber.i("[SETTINGS] Updated auto-delete setting to: $settingValue (${autoDeleteState.text}). Enabled via server? $enableViaServer")

        // Disable the control if setting forced by server policy
        autoDeleteTitle.isEnabled = !enableViaServer
        autoDeleteState.isEnabled = autoDeleteTitle.isEnabled
    }

    /**
     * The auto-lock row is visible only when SettingsStore has pin_enabled true. The stored
     * auto_lock_timeout (default 0) is compared with the first two entries of
     * auto_lock_duration_values, parsed as Long. A match shows the name at the same index, and any
     * other timeout falls back to the first name. Example: a timeout equal to the second value
     * shows the second name.
     */
    fun updateAutolockTimeoutState() {
        val isPinEnabled = SettingsStore.getBoolean2("pin_enabled", false)
        autolockTimeoutTitle.visibility = if (!isPinEnabled) View.GONE else View.VISIBLE
        autolockTimeoutState.visibility = if (!isPinEnabled) View.GONE else View.VISIBLE
        if (!autolockTimeoutTitle.hasOnClickListeners()) {
            autolockTimeoutTitle.setOnClickListener(this)
        }
        if (!autolockTimeoutState.hasOnClickListeners()) {
            autolockTimeoutState.setOnClickListener(this)
        }
        val autoLockValuesNames = resourceService.getStringArray(R.array.auto_lock_duration_names)
        val autoLockValues = resourceService.getStringArray(R.array.auto_lock_duration_values)
        val timeout = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
            .getLong("auto_lock_timeout", 0L)
        autolockTimeoutState.text = when (timeout) {
            // Each compared entry must parse as a number, or toLong throws NumberFormatException.
            autoLockValues[0].toLong() -> autoLockValuesNames[0]
            autoLockValues[1].toLong() -> autoLockValuesNames[1]
            else -> autoLockValuesNames[0]
        }
    }

    /**
     * pref_text_chat_scale values "-1", "0", "1" and "2" map to chat_font_settings indices 0 to 3.
     * Anything else, like the default "0", shows index 1. Example: "2" shows the fourth name.
     */
    fun updateFontSizeState() {
        val fontSizeNames = resources.getStringArray(R.array.chat_font_settings)
        val settingValue = preferenceService.getString("pref_text_chat_scale", "0")
        fontSizeState.text =
            when (settingValue) {
                "-1" -> fontSizeNames[0]
                "0" -> fontSizeNames[1]
                "1" -> fontSizeNames[2]
                "2" -> fontSizeNames[3]
                else -> fontSizeNames[1]
            }
    }

    /**
     * Each switch branch writes the new state to its preference key, then calls its row's update
     * method. For the simple rows, that method sets the switch to the stored value. A
     * CompoundButton only notifies when its state actually changes, so this echo ends after at
     * most one more pass.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        when (compoundButton?.id) {
            R.id.compress_images_state -> {
                preferenceService.setBoolean("compress_images", compressImagesState.isChecked)
                updateCompressImages()
            }
            R.id.enable_pin_state -> {
                // Turning the switch off while a PIN exists clears the saved PIN, marks the PIN as
                // disabled and the app as unlocked, and also removes the stored duress PIN and
                // turns duress off.
                if (!enablePinState.isChecked && preferenceService.getPin() != null) {
                    SettingsStore.savePin(preferenceService.context, null)
                    SettingsStore.setBoolean("pin_enabled", false)
                    SettingsStore.setBoolean("pref_app_unlocked", true)
                    SettingsStore.setBoolean("duress_pin_enabled", true)
                    SecurePrefsHolder.getPreferences(preferenceService.context).edit().putString("encrypted_duress_pin", null).apply() // Remove previous duress PIN
                    SettingsStore.setBoolean("duress_pin_enabled", false)
                }
                // Turning it on with no saved PIN starts setup with request code 101.
                // updatePinSettings below re-renders from pin_enabled, and onActivityResult later
                // sets the switch from whether a PIN was saved.
                if (enablePinState.isChecked && preferenceService.getPin() == null) {
                    val intent = PassCodeSetupActivity.IntentBuilder.createIntent(
                        requireContext(),
                        PassCodeSetupActivity.Mode.SETUP,
                        false,
                    )
                    // Request code 101: PIN setup
                    startActivityForResult(intent, 101)
                }
                updatePinSettings()
            }
            R.id.enable_duress_pin_state -> {
                // If duress is not enabled, clear the previous duress pin.
                if (!enableDuressPinState.isChecked && preferenceService.getDuressPin() != null) {
                    SettingsStore.setBoolean("duress_pin_enabled", true)
                    SecurePrefsHolder.getPreferences(preferenceService.context).edit().putString("encrypted_duress_pin", null).apply() // Remove previous duress PIN
                    SettingsStore.setBoolean("duress_pin_enabled", false)
                }
                // Turning duress on with no duress PIN starts the DURESS setup. The duress switch
                // is next refreshed from duress_pin_enabled when updatePinSettings runs, for
                // example in onResume.
                if (enableDuressPinState.isChecked && preferenceService.getDuressPin() == null) {
                    val intent = PassCodeSetupActivity.IntentBuilder.createIntent(
                        requireContext(),
                        PassCodeSetupActivity.Mode.DURESS,
                        false,
                    )
                    // Request code 102: duress PIN setup
                    startActivityForResult(intent, 102)
                }
                updatePinSettings()
            }
            R.id.enable_biometric_state -> {
                // fingerprint_enabled is only written here. updateBiometrics then checks again
                // that a PIN is on and strong biometrics are available before showing the row.
                preferenceService.setBoolean("fingerprint_enabled", enableBiometricState.isChecked)
                updateBiometrics()
            }
            R.id.reset_app_state -> {
                // pin_wipe is stored as-is; updateResetApp shows the row only while pin_enabled is
                // true.
                preferenceService.setBoolean("pin_wipe", resetAppState.isChecked)
                updateResetApp()
            }
            R.id.join_conference_tone_state -> {
                preferenceService.setBoolean("join_conference", joinConferenceToneState.isChecked)
                updateConferenceTones()
            }
            R.id.leave_conference_tone_state -> {
                preferenceService.setBoolean("leave_conference", leaveConferenceToneState.isChecked)
                updateConferenceTones()
            }
            R.id.notification_in_app_pop_state -> {
                // The in-app pop switch writes pop_receive and the receive pop switch writes
                // pop_receive_convo. updateNotifications reads them back through SettingsStore,
                // with a default of true.
                preferenceService.setBoolean("pop_receive", notificationInAppPopState.isChecked)
                updateNotifications()
            }
            R.id.notification_receive_pop_state -> {
                preferenceService.setBoolean("pop_receive_convo", notificationReceivePopState.isChecked)
                updateNotifications()
            }
            R.id.remote_logging_state -> {
                // With enforcement on, updateRemoteLogging forces the switch back to checked. That
                // fires this branch again and stores true.
                preferenceService.setBoolean("remote_logging", remoteLoggingState.isChecked)
                updateRemoteLogging()
            }
            R.id.submit_crashes_state -> {
                // Takes effect at once: updateSubmitCrashes enables reporting through
                // diagnosticsService, or switches crash collection off.
                preferenceService.setBoolean("submit_crashes", submitCrashesState.isChecked)
                updateSubmitCrashes()
            }
        }
    }

    /**
     * Only request code 101, the PIN setup, is handled. The switch is set from whether a PIN now
     * exists, so a cancelled setup leaves it unchecked; a change of state here fires
     * onCheckedChanged, which re-renders the PIN rows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 101) {
            // Reflect whether a PIN was saved
            enablePinState.setChecked(preferenceService.getPin() != null)
        }
    }

    /**
     * The check listener is attached before the stored value is loaded. On a mismatch,
     * onCheckedChanged writes the shown value back and calls this method once more, where nothing
     * changes and the chain stops. compress_images defaults to off.
     */
    fun updateCompressImages() {
        if (!compressImagesTitle.hasOnClickListeners()) {
            compressImagesTitle.setOnClickListener(this)
        }
        compressImagesState.setOnCheckedChangeListener(this)
        val compress = preferenceService.getBoolean("compress_images", false)
        compressImagesState.isChecked = compress
    }

    /**
     * Both tone switches default to off. Their titles flip the switches, and onCheckedChanged
     * stores join_conference and leave_conference.
     */
    fun updateConferenceTones() {
        if (!joinConferenceToneTitle.hasOnClickListeners()) {
            joinConferenceToneTitle.setOnClickListener(this)
        }
        joinConferenceToneState.setOnCheckedChangeListener(this)
        if (!leaveConferenceToneTitle.hasOnClickListeners()) {
            leaveConferenceToneTitle.setOnClickListener(this)
        }
        leaveConferenceToneState.setOnCheckedChangeListener(this)

        // By default join conference tone is OFF.
        val joinConference = preferenceService.getBoolean("join_conference", false)
        joinConferenceToneState.isChecked = joinConference

        // By default leave conference tone is OFF.
        val leaveConference = preferenceService.getBoolean("leave_conference", false)
        leaveConferenceToneState.isChecked = leaveConference

        // By default leave conference tone alert is OFF.
        val leaveConf = preferenceService.getBoolean("leave_conference", false)
        leaveConferenceToneState.isChecked = leaveConf
    }

    /**
     * The row shows only when pin_enabled is true and BiometricManager reports BIOMETRIC_SUCCESS
     * for BIOMETRIC_STRONG. Only then is the switch loaded from fingerprint_enabled; otherwise its
     * checked state is left untouched while hidden. Example: a PIN that is on with no enrolled
     * strong biometric hides both views.
     */
    fun updateBiometrics() {
        if (!enableBiometricsTitle.hasOnClickListeners()) enableBiometricsTitle.setOnClickListener(this)
        enableBiometricState.setOnCheckedChangeListener(this)

        var showBiometrics = false
        if (preferenceService.getBoolean("pin_enabled", false)) {
            if (biometricService.biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                enableBiometricState.isChecked = preferenceService.getBoolean("fingerprint_enabled", false)
                showBiometrics = true
            }
        }

        enableBiometricsTitle.isVisible = showBiometrics
        enableBiometricState.isVisible = enableBiometricsTitle.isVisible
    }

    /**
     * Title, description and switch share one visibility, which is true only with pin_enabled. The
     * pin_wipe value is loaded into the switch only in that case.
     */
    fun updateResetApp() {
        if (!resetAppTitle.hasOnClickListeners()) resetAppTitle.setOnClickListener(this)
        resetAppState.setOnCheckedChangeListener(this)

        var showReset = false
        if (preferenceService.getBoolean("pin_enabled", false)) {
            resetAppState.isChecked = preferenceService.getBoolean("pin_wipe", false)
            showReset = true
        }

        resetAppTitle.isVisible = showReset
        resetAppDescription.isVisible = resetAppTitle.isVisible
        resetAppState.isVisible = resetAppTitle.isVisible
    }

    /**
     * Four read-only rows show whether notificationService reports the general_notifications,
     * call_notifications, call_ongoing_notifications and msg_notifications channels as enabled.
     * Tapping any of them opens the system notification settings. The two pop switches load from
     * SettingsStore, default on.
     */
    fun updateNotifications() {
        if (!notificationGeneralTitle.hasOnClickListeners()) notificationGeneralTitle.setOnClickListener(this)
        if (!notificationGeneralState.hasOnClickListeners()) notificationGeneralState.setOnClickListener(this)
        if (!notificationCallsTitle.hasOnClickListeners()) notificationCallsTitle.setOnClickListener(this)
        if (!notificationCallsState.hasOnClickListeners()) notificationCallsState.setOnClickListener(this)
        if (!notificationCallStateTitle.hasOnClickListeners()) notificationCallStateTitle.setOnClickListener(this)
        if (!notificationCallStateState.hasOnClickListeners()) notificationCallStateState.setOnClickListener(this)
        if (!notificationMessagesTitle.hasOnClickListeners()) notificationMessagesTitle.setOnClickListener(this)
        if (!notificationMessagesState.hasOnClickListeners()) notificationMessagesState.setOnClickListener(this)
        if (!notificationReceivePopTitle.hasOnClickListeners()) notificationReceivePopTitle.setOnClickListener(this)
        notificationReceivePopState.setOnCheckedChangeListener(this)
        if (!notificationInAppPopTitle.hasOnClickListeners()) notificationInAppPopTitle.setOnClickListener(this)
        notificationInAppPopState.setOnCheckedChangeListener(this)

        notificationGeneralState.text = getString(if (notificationService.isChannelEnabled("general_notifications")) R.string.enabled else R.string.disabled)
        notificationCallsState.text = getString(if (notificationService.isChannelEnabled("call_notifications")) R.string.enabled else R.string.disabled)
        notificationCallStateState.text = getString(if (notificationService.isChannelEnabled("call_ongoing_notifications")) R.string.enabled else R.string.disabled)
        notificationMessagesState.text = getString(if (notificationService.isChannelEnabled("msg_notifications")) R.string.enabled else R.string.disabled)

        notificationInAppPopState.isChecked = SettingsStore.getBoolean2("pop_receive", true)
        notificationReceivePopState.isChecked = SettingsStore.getBoolean2("pop_receive_convo", true)
    }

    /**
     * Refreshes the identity header: the alias text, its click listener, the build settings
     * visibility and the avatar. It runs from onResume and whenever AvatarUpdatedEvent arrives.
     */
    fun updateAlias() {
        val username = saltAccountService.getUsername()

        // Replace internal format "_at_" with "@"
        val jid = username?.replace("_at_", "@")
        // Example: "user_at_host" is shown as "user@host". A null username leaves the alias text
        // empty.
        alias.text = jid
        alias.text = jid

        // Show the settings section when the alias is pressed
        aliasSection.setOnClickListener(this)

        // Build settings are always hidden
        buildSettings.isVisible = false
        avatar.refresh()
    }

    /**
     * The effective state is remoteLoggingEnforced OR the stored remote_logging value (default
     * off). When on, the default tree from timberTreeProvider is planted and the device name is
     * shown as the logging ID. When off, the tree is uprooted and the description hidden.
     */
    fun updateRemoteLogging() {
        val timberTree = timberTreeProvider.getDefaultTree()

        if (!remoteLogging.hasOnClickListeners()) {
            remoteLogging.setOnClickListener(this)
        }
        if (!remoteLoggingState.hasOnClickListeners()) {
            remoteLoggingState.setOnClickListener(this)
        }
        // Attached before isChecked is assigned, so a mismatch fires onCheckedChanged, which
        // stores the shown value and calls this method again.
        remoteLoggingState.setOnCheckedChangeListener(this)

        val loggingEnabled = remoteLoggingEnforced || preferenceService.getBoolean("remote_logging", false)
        remoteLoggingState.isChecked = loggingEnabled

        if (!loggingEnabled) {
            remoteLoggingDescription.isVisible = false

            // The forest check avoids uprooting a tree that is not planted, which Timber rejects
            // with an exception. In the branch below it keeps the tree planted at most once.
            if (Timber.forest().contains(timberTree)) {
                Timber.i("Uprooting remote logging tree")
                Timber.uproot(timberTree)
            } else {
                Timber.w("Can't remove Remote logging tree as it was never planted")
            }
        } else {
            val loggingId: String = deviceService.getDeviceName()
            remoteLoggingDescription.text = "Logging ID: $loggingId"
            remoteLoggingDescription.isVisible = true

            if (Timber.forest().contains(timberTree)) {
                Timber.w("Remote logging tree already planted")
            } else {
                Timber.plant(timberTree)
                Timber.i("Planted remote logging tree")
            }
        }
    }

    /**
     * With force_pin_enabled, the switch is forced on and disabled, and the dividers, the
     * reset-PIN row and the duress row keep their earlier visibility. Otherwise the switch follows
     * pin_enabled, and those views appear only while a PIN is enabled. In both cases the duress
     * switch follows duress_pin_enabled.
     */
    fun updatePinSettings() {
        if (!enablePinTitle.hasOnClickListeners()) {
            enablePinTitle.setOnClickListener(this)
        }
        // Check if PIN is forced
        val forcePinEnabled = preferenceService.getBoolean("force_pin_enabled", false) // If the PIN is forced - then it cannot be enabled or disabled
        if (!forcePinEnabled) {
            val isEnabled = preferenceService.getBoolean("pin_enabled", false)
            // On the first call the PIN switch has no check listener yet. On later calls the
            // listener from an earlier pass is still attached, so loading a different value here
            // fires onCheckedChanged.
            enablePinState.isChecked = isEnabled
            enablePinBottomDivider.isVisible = isEnabled
            resetAppBottomDivider.isVisible = isEnabled
            enableBiometricBottomDivider.isVisible = isEnabled
            resetPinBottomDivider.isVisible = isEnabled
            resetPinTitle.isVisible = !forcePinEnabled && isEnabled
            ViewUtils.setVisible(enableDuressPinState, isEnabled)
            ViewUtils.setVisible(enableDuressPinTitle, isEnabled)
            ViewUtils.setVisible(enableDuressPinBottomDivider, isEnabled)
            enablePinState.setOnCheckedChangeListener(this)
        } else {
            enablePinState.isChecked = true
            enablePinTitle.isEnabled = false
            enablePinState.isEnabled = false
        }

        // Also set duress pin button visibility and state.
        if (!enableDuressPinTitle.hasOnClickListeners()) {
            enableDuressPinTitle.setOnClickListener(this)
        }
        val duressPinEnabled = preferenceService.getBoolean("duress_pin_enabled", false)
        enableDuressPinState.isChecked = duressPinEnabled
        enableDuressPinState.setOnCheckedChangeListener(this)
        // Each of these reads pin_enabled itself, so the biometrics, reset-app and auto-lock rows
        // follow the PIN state after every PIN change.
        updateBiometrics()
        updateResetApp()
        updateAutolockTimeoutState()

        // Set button click listeners if not already set.
        if (!resetPinTitle.hasOnClickListeners()) {
            resetPinTitle.setOnClickListener(this)
        }
    }

    /**
     * submit_crashes defaults to on. This runs on each onResume and after each toggle, so the
     * collection setting is applied again every time, not only when the user changes it.
     */
    fun updateSubmitCrashes() {
        if (!submitCrashesState.hasOnClickListeners()) {
            submitCrashesState.setOnClickListener(this)
        }
        submitCrashesState.setOnCheckedChangeListener(this)
        val isEnabled = preferenceService.getBoolean("submit_crashes", true)
        submitCrashesState.isChecked = isEnabled
        if (isEnabled) {
            // Enable crash reporting
            diagnosticsService.enableCrashReporting()
        } else {
            // Collection is turned off through the Crashlytics singleton directly, while turning
            // it on is left to diagnosticsService.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            Timber.i("crash logging disabled")
        }
    }

    /**
     * video_quality values "0" to "3" map to video_quality_settings_names indices 0 to 3. Unknown
     * values fall back to index 2, the same label as the default "2".
     */
    fun updateVideoQuality() {
        if (!videoQualityTitle.hasOnClickListeners()) {
            videoQualityTitle.setOnClickListener(this)
        }
        if (!videoQualityState.hasOnClickListeners()) {
            videoQualityState.setOnClickListener(this)
        }
        val videoQualityValuesNames = resources.getStringArray(R.array.video_quality_settings_names)
        val settingValue = preferenceService.getString("video_quality", "2")
        val displayValue =
            when (settingValue) {
                "0" -> videoQualityValuesNames[0]
                "1" -> videoQualityValuesNames[1]
                "2" -> videoQualityValuesNames[2]
                "3" -> videoQualityValuesNames[3]
                else -> videoQualityValuesNames[2]
            }
        videoQualityState.text = displayValue
    }

    /**
     * EventBus delivers this on the main thread, so touching views is allowed. It only arrives
     * between onResume and onPause, while the fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: AvatarUpdatedEvent) {
        updateAlias()
    }

    /**
     * Only the auto-burn row is refreshed for this event; the other rows wait for the next
     * onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: AppSettingsUpdatedEvent) {
        updateAutoBurnState()
    }
}

/*
 * Sets up the messaging app's process-wide state when the process starts and reacts to
 * whole-process lifecycle changes and event-bus events. onCreate assigns the static instance,
 * opens the database, starts logging and WorkManager, binds the call and conference services,
 * installs the EventBus index and registers subscribers, then starts BrokerDetailsTask through
 * fetchBrokerConfig. That task fetches a meta.json, fills PortalConfig on the main thread,
 * rebuilds the stanza sender and, for a normal fetch, runs finishAppSetup. AppLifecycleObserver
 * handles foreground and background: it binds services, toggles the connectivity receiver, prunes
 * expired data and schedules or cancels the lazy XMPP disconnect. callManager and
 * conferenceManager are filled only by the ServiceConnection callbacks, so they can be null right
 * after a bind.
 */
package com.fenvotor.saltim

import android.annotation.SuppressLint
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorkerFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.notification.NotificationDeps
import app.notification.NotificationService
import app.attachments.FileService
import app.groupsync.KeyBackupRecipientResolver
import com.cascade.secure.R
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.XEP0363
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.RosterCircleDao
import com.fenvotor.saltim.olm.service.OlmService
import com.fenvotor.saltim.receivers.BurnDelayReceiver
import com.fenvotor.saltim.receivers.ConnectionReceiver
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.voip.CallManager
import com.fenvotor.saltim.voip.ConferenceManager
import com.fenvotor.saltim.workers.AttachmentCleanupWorker
import dagger.hilt.android.HiltAndroidApp
import config.PortalConfig
import config.RuntimeConfig as PortalSettings
import ixrolix.IxrolixService
import app.compose.ReportLoader
import app.call.PeerHandlerService
import broadcast.BroadcastMessageService
import broadcast.ExpiredMessagesTask
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import repositories.CallRecordRepository
import jc.ChatRepository
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import repositories.RosterCircleRepository
import je.PeerConnectionHelper
import app.xmpp.support.ConnectionManager
import app.xmpp.support.LocalUserIdentity
import app.xmpp.support.Mailbox
import app.xmpp.support.Mailer
import app.xmpp.support.MessageProcessor
import app.xmpp.support.XmppConnectionHolder
import l9.BrokerService
import la.DeviceInfoProvider
import services.DeviceService
import preferences.PreferenceService
import lockscreen.AutoLockTimeoutService
import lockscreen.LockScreenPauseService
import app.diagnostics.DiagnosticsService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONException
import org.json.JSONObject
import logging.LoggingSetup
import app.lockscreen.AutoLockActivityCallbacks
import app.attachments2.MessageRepository
import timber.log.Timber
import app.misc.FoundInviterEvent
import app.cloud.messaging.CloudMessagingHandler
import app.dimens.BaseApplication
import app.dimens.EventSubscriberIndex
import com.fenvotor.saltim.SettingsStore as PreferenceReader
import com.fenvotor.saltim.SettingsStore
import app.connectivity.TimeoutDisconnectService
import app.account.AccountHelper
import app.account.SaltAccountVerifier
import account.SaltAccountService
import calls.events.actions.GoBackgroundEvent as AppBackgroundEvent
import calls.events.actions.MessageRequests as MessageEvents
import calls.events.actions.SyncRequestEvent as IxrolixEvent
import security.AccountManagerHolder
import time.DateTimeFactory

/** The main application class. */
@HiltAndroidApp
@Keep
open class SaltIMApplication : BaseApplication(), Configuration.Provider {

    @Inject lateinit var notificationService: NotificationService
    @Inject lateinit var messageProcessor: MessageProcessor
    @Inject lateinit var mailer: Mailer
    /**
     * Handed to WorkManager through getWorkManagerConfiguration, so workers created by WorkManager
     * can receive Hilt-injected dependencies.
     */
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var preferenceService: PreferenceService
    @Inject lateinit var reportLoader: ReportLoader
    @Inject lateinit var cloudMessagingHandler: CloudMessagingHandler
    @Inject lateinit var saltAccountService: SaltAccountService
    @Inject lateinit var saltAccountVerifier: SaltAccountVerifier
    @Inject lateinit var ixrolixService: IxrolixService
    @Inject lateinit var mailbox: Mailbox
    @Inject lateinit var lockScreenAutoLockTimeoutService: AutoLockTimeoutService
    @Inject lateinit var deviceInfoProvider: DeviceInfoProvider
    @Inject lateinit var fileService: FileService
    @Inject lateinit var messageRepository: MessageRepository
    @Inject lateinit var contactRepository: ContactRepository
    @Inject lateinit var brokerService: BrokerService
    @Inject lateinit var groupRepository: GroupRepository
    @Inject lateinit var sessionHelper: KeyBackupRecipientResolver
    /**
     * Its dao is used by the foreground auto-delete step to remove expired call records in one
     * transaction.
     */
    @Inject lateinit var callRepository : CallRecordRepository
    @Inject lateinit var chatRepository : ChatRepository
    @Inject lateinit var channelRepository : BroadcastMessageService
    @Inject lateinit var groupMemberRepository : GroupMemberRepository
    @Inject lateinit var rosterCircleRepository: RosterCircleRepository

    var newGroupMemberJids: List<String>? = null
    /**
     * Created on a foreground start only when none is registered, and unregistered again on
     * ON_PAUSE; it stays assigned after unregistering, so a later start replaces it with a fresh
     * instance.
     */
    var connectionReceiver: ConnectionReceiver? = null
    /**
     * Guards against registering the receiver twice or unregistering one that is not registered.
     * onCreate sets it to false, the foreground branch sets it to true, and the pause branch
     * clears it.
     */
    var connectionReceiverRegistered = false
    /**
     * Built only by initStanzaSender, and only when an account exists and PortalConfig has a
     * service name, so it stays null until both are true. The foreground branch uses it to resend
     * cached stanzas.
     */
    var stanzaSender: ConnectionManager? = null

    var firstRunFlag = false

    /* Call manager init */
    private var callManager: CallManager? = null
    /**
     * Set when bindService accepts the call-service binding. The ON_DESTROY branch reads it to
     * decide whether unbindService is needed.
     */
    var callServiceBound = false
    private var conferenceManager: ConferenceManager? = null
    /**
     * Same role as callServiceBound, for the conference service binding.
     */
    var conferenceServiceBound = false
    @Inject lateinit var deviceService: DeviceService
    @Inject lateinit var peerConnectionHelper: PeerConnectionHelper
    @Inject lateinit var peerHandlerService: PeerHandlerService
    @Inject lateinit var lockScreenPauseService: LockScreenPauseService
    @Inject lateinit var timeoutDisconnectService: TimeoutDisconnectService
    @Inject lateinit var xmppConnectionService: XmppConnectionHolder
    @Inject lateinit var diagnosticsService: DiagnosticsService
    @Inject lateinit var olmService: OlmService
    @Inject lateinit var loggingService: LoggingSetup
    @Inject lateinit var activityTrackerService: AutoLockActivityCallbacks
    @Inject lateinit var notificationChannelService: NotificationDeps

    companion object {

        /**
         * Assigned as the first statement of onCreate. Because it is lateinit, getContext,
         * AppHelper.getInstance and anything else that reads it throws
         * UninitializedPropertyAccessException if called before onCreate starts.
         */
        @JvmStatic lateinit var instance: SaltIMApplication
            private set

        /**
         * Set to true on ON_START. ON_PAUSE sets it back to false only when the lock-screen pause
         * service is not holding a media session.
         */
        @JvmStatic @Keep var isForeground = false
        /**
         * Reset to false on every ON_PAUSE that is not holding media.
         */
        @JvmStatic @Keep var mediaActive = false

        /** The application context, for code that holds no context of its own. */
        @JvmStatic
        fun getContext(): Context = instance.applicationContext

        /**
         * Maps the profile name from PortalConfig to a style resource: each of the two white-label
         * names gets its own theme, and any other name, including null, gets the default
         * AppThemeNoActionBar. onCreate applies the result as the application theme.
         */
        @JvmStatic
        fun getAppTheme(): Int {
            return when(PortalConfig.getProfileName()) {
                "ENVESTNET" -> R.style.AppThemeNoActionBarEnvestnet
                "WABASH" -> R.style.AppThemeNoActionBarWabash
                else -> R.style.AppThemeNoActionBar
            }
        }

        /**
         * Same profile-to-style mapping as getAppTheme, but for alert dialogs. Both functions must
         * keep the same name list as isWhiteLabelProfile.
         */
        @JvmStatic
        fun getAlertDialogTheme(): Int {
            return when(PortalConfig.getProfileName()) {
                "ENVESTNET" -> R.style.CustomAppCompatAlertDialogEnvestnet
                "WABASH" -> R.style.CustomAppCompatAlertDialogWabash
                else -> R.style.CustomAppCompatAlertDialog
            }
        }

        /**
         * True for exactly the two profile names that getAppTheme, getAlertDialogTheme and the
         * ON_STOP alias switch treat specially, and false for anything else, including a null
         * name.
         */
        @JvmStatic
        fun isWhiteLabelProfile() =
            PortalConfig.getProfileName() == "ENVESTNET" ||
            PortalConfig.getProfileName() == "WABASH"
    }

    /**
     * Installs MultiDex as soon as a base context exists, before onCreate and before any class
     * from a secondary dex is loaded.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            // A RuntimeException from the install is swallowed, so startup continues even if the
            // install fails.
            MultiDex.install(this)
        } catch (ex: RuntimeException) {
            //ignored
        }
    }

    /**
     * Supplies the Hilt worker factory. onCreate also passes this configuration directly to
     * WorkManager.initialize, so both routes build WorkManager with the same factory.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    /**
     * Receives the call service's binder after bindCallService. The cast assumes the service
     * returns CallManager.LocalBinder; a different binder type throws ClassCastException here.
     */
    val callServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as CallManager.LocalBinder
            // This is the only place callManager becomes non-null; getCallManager returns whatever
            // has arrived here so far.
            callManager = binder.callManager
            Timber.v("CallManager service connected")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            callManager = null
            Timber.v("CallManager service disconnected")
        }
    }

    /**
     * Receives the conference service's binder after bindConferenceService and brings the new
     * ConferenceManager up to date with any XMPP connection that already exists.
     */
    val conferenceServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Timber.v("confManager onServiceConnected")
            val binder = service as ConferenceManager.LocalBinder
            conferenceManager = binder.conferenceManager
            // Register connection listener for this class here
            if (xmppConnectionService.connection != null
                && conferenceManager?.connectionListener != null) {
                // Removing the listener before adding it leaves a single registration of it on the
                // connection, even if the service connects again after a rebind.
                xmppConnectionService.connection?.removeConnectionListener(conferenceManager!!.connectionListener)
                xmppConnectionService.connection?.addConnectionListener(conferenceManager!!.connectionListener)
            }

            //Process events for the current connection, so we get into the correct state
            if (xmppConnectionService.connection != null) {
                // Replays authentication with resumed set to false, so a conference manager bound
                // after the connection came up still goes through the authenticated path. It is
                // called whenever a connection object exists, regardless of that connection's
                // actual state.
                conferenceManager?.connectionListener
                    ?.authenticated(xmppConnectionService.connection!!, false)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            conferenceManager = null
            Timber.v("ConferenceMgr service disconnected")
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. A true result only means the bind was
     * accepted; callManager is set later on the main thread by callServiceConnection.
     */
    fun bindCallService() {
        if (bindService(Intent(this, CallManager::class.java), callServiceConnection, BIND_AUTO_CREATE)) {
            callServiceBound = true
        } else {
            Timber.e("The requested service doesn't exist or you're not allowed access - Call")
        }
    }

    /**
     * Same pattern as bindCallService; conferenceManager arrives later through
     * conferenceServiceConnection.
     */
    fun bindConferenceService() {
        Timber.v("Binding to conf manager")
        if (bindService(Intent(this, ConferenceManager::class.java), conferenceServiceConnection, BIND_AUTO_CREATE)) {
            conferenceServiceBound = true
        } else {
            Timber.e("The requested service doesn't exist or you're not allowed access - Conf")
        }
    }

    /**
     * If no manager has connected yet, this starts a bind and still returns null on this call,
     * because the binder arrives asynchronously. Callers must handle null and call again later.
     */
    fun getCallManager(): CallManager? {
        if (callManager == null) {
            bindCallService()
        }
        return callManager
    }

    /**
     * Same lazy-bind behaviour as getCallManager: the first call can return null while the bind is
     * still pending.
     */
    fun getConferenceManager(): ConferenceManager? {
        if (conferenceManager == null) {
            bindConferenceService()
        }
        return conferenceManager
    }

    /**
     * Runs after a non-rehoming broker fetch (see BrokerDetailsTask.onPostExecute). It returns
     * early while a rehoming is in progress, so account verification and PIN syncing wait until
     * the next fetch.
     */
    fun finishAppSetup() {
        if (ixrolixService.rehoming) {
            Timber.v("App is busy rehoming. Not finishing app setup")
            return
        }

        Timber.v("Finishing application setup")

        /* Check if user is signed in and get a new firebase token if so... */
        saltAccountVerifier.verifyAccountIsValid()

        // Keeps the pin_enabled preference consistent with whether a PIN exists. For example, a
        // stored PIN gives pin_enabled true, while no PIN gives pin_enabled false and also clears
        // pin_value in SettingsStore.
        if (preferenceService.getPin() != null) {
            Timber.w("[STARTUP] loadLockScreenInfo() -> enabling PIN setting as there is a PIN set")
            preferenceService.setBoolean("pin_enabled", true)
        } else {
            Timber.i("[STARTUP] loadLockScreenInfo() disabling PIN as no PIN is set")
            preferenceService.setBoolean("pin_enabled", false)
            SettingsStore.setString("pin_value", null)
        }
    }

    /**
     * Registered on ProcessLifecycleOwner in onCreate, so its events describe the whole app (all
     * activities together) rather than any single screen.
     */
    inner class AppLifecycleObserver: LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // ON_START: marks the app as foregrounded, refreshes device info and broker data, and
            // then either shows the lock screen (setup incomplete) or runs the full foreground
            // routine.
            if (event == Lifecycle.Event.ON_START) {
                Timber.i("[STARTUP] Application onEnterForeground")

                isForeground = true

                /* Update the device info once per session just in case anything has changed */
                deviceService.doDeviceInit()

                /* If set, refresh from broker in background without blocking UI */
                brokerService.refresh()

                // This preference sets the flag that the ON_STOP branch reads before it switches
                // the launcher alias.
                if (preferenceService.getBoolean("override_no_not_disturb_asked", false)) {
                    preferenceService.setBoolean("is_envestnet", true)
                }
                /* If the password isn't set but setup has not been completed then leave as locked */
                if (!preferenceService.getBoolean("setup_complete", false)) {
                    Timber.i("[STARTUP] Application onEnterForeground: setup is not complete. Will not continue")

                    /* If the PIN is still set, we need to show the lock screen */
                    if (preferenceService.getPin() != null) {
                        Timber.i("[STARTUP] Application onEnterForeground: setup is not complete. A PIN is set, open Launcher Activity to show Lock Screen")
                        val intent = Intent(applicationContext, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, which is not an activity.
                        startActivity(intent)
                    }
                } else {

                    /*
                     * Just clean up. Remove pending message notifications and clear the counter
                     * Error and presence do not need to be cleared
                     */
                    notificationService.removeAllMessageNotifications()
                    notificationService.notificationManager.cancel(2)
                    notificationService.notificationManager.cancel(3)

                    /* Say hello */
                    try {
                        Timber.i("[STARTUP] Application onEnterForeground: Saying 'hello' as we have foregrounded")
                        // Any exception from constructing or starting HelloTask is caught and
                        // logged, so the remaining foreground steps still run.
                        HelloTask(null, false, false, false).execute()
                    } catch (e: Exception) {
                        Timber.e("[HELLO] Failed to say hello: $e")
                    }

                    /* Bind to conference and call service */
                    bindConferenceService()
                    // Binds on every foreground start. The bound flags are set again, and the
                    // managers are replaced when the services reconnect.
                    bindCallService()

                    /* Clear up deleted messages immediately to avoid UI seeing them */
                    Timber.i("%s deleteExpiredChannelMessages()", "[UTIL]")

                    // AsyncTask.execute with a Runnable runs on AsyncTask's serial executor, so
                    // the expired-message cleanup happens off the main thread, one task after
                    // another.
                    AsyncTask.execute(ExpiredMessagesTask())

                    /* Start timeout disconnect service which takes care of disconnect while paused */
                    timeoutDisconnectService.cancelDisconnectTimeout()

                    /* Watch for network changes while in the foreground */
                    val application = AppHelper.getInstance()
                    // Registers a receiver only when none is registered, so repeated ON_START
                    // events without an ON_PAUSE between them do not stack receivers.
                    if (!application.connectionReceiverRegistered) {
                        val receiver = ConnectionReceiver()
                        application.connectionReceiver = receiver
                        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                        filter.addAction("android.intent.action.AIRPLANE_MODE")
                        // RECEIVER_EXPORTED lets the receiver get the connectivity and
                        // airplane-mode broadcasts that the system sends.
                        ContextCompat.registerReceiver(application, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
                        // Paired with the unregister on pause. A new receiver is created on a
                        // foreground when none is registered, and this flag tells the pause
                        // handler there is one to remove.
                        application.connectionReceiverRegistered = true
                    }

                    /* Auto-delete old calls settings */
                    val now = Date()
                    Timber.i("%s Checking for auto-delete time setting", "[UTIL]")
                    // retention_period is stored as a string number of seconds, and "-1" means
                    // auto-delete is off. A value that does not parse as a long throws
                    // NumberFormatException out of this observer.
                    val timeStr = android.preference.PreferenceManager
                            .getDefaultSharedPreferences(AppHelper.getInstance().applicationContext)
                            .getString("retention_period", "-1")
                    val time = java.lang.Long.parseLong(timeStr!!)
                    val autoDelete = java.lang.Long.parseLong("-1")
                    if (time != autoDelete) {
                        Timber.i("%s%s", "[UTIL] Auto-enabled. time: ", time)
                        // Cutoff is now minus the retention period. For example, a value of
                        // "86400" gives now − 86,400,000 ms, so records dated 24 hours ago or
                        // earlier are selected.
                        val timeToDelete = now.time - TimeUnit.SECONDS.toMillis(time)
                        val previousDate = Date(timeToDelete)
                        // Selects call records whose Date is at or before the cutoff (le is
                        // less-than-or-equal).
                        val callsForDeletion = AppDatabase.getCallDao()
                                .queryBuilder()
                                .where(
                                        CallDao.Properties.Date.le(previousDate)).list()
                        if (callsForDeletion != null && !callsForDeletion.isEmpty()) {
                            Timber.i("%s Auto-deleting %s call records", "[UTIL]", callsForDeletion.size)

                            AppHelper.getInstance().callRepository.dao.deleteInTx(callsForDeletion)
                        } else {
                            Timber.i("%s no calls to delete", "[UTIL]")
                        }

                        // whereOr selects a message when any one of its sent, composed or created
                        // times is at or before the cutoff. A message composed long ago but sent
                        // recently is therefore still deleted.
                        val messagesForDeletion = AppDatabase.getMessageDao()
                            .queryBuilder()
                            .whereOr(
                                MessageDao.Properties.Sent_time.le(previousDate),
                                MessageDao.Properties.Composed_time.le(previousDate),
                                MessageDao.Properties.Created_time.le(previousDate))
                            .list()
                        if (messagesForDeletion != null && !messagesForDeletion.isEmpty()) {
                            Timber.i("%s Auto-deleting %s message records", "[UTIL]", messagesForDeletion.size)
                            // Deletes through the message repository rather than the raw dao,
                            // unlike the call records above.
                            AppHelper.getInstance().messageRepository.deleteMessages(messagesForDeletion)
                        } else {
                            Timber.i("%s no messages to delete", "[UTIL]")
                        }
                    } else {
                        Timber.i("%s No auto-delete set.", "[UTIL]")
                    }

                    /* Forget the uploads that were in progress */
                    Timber.i("[SAM] Clearing out currently uploading correlation ids")
                    // The mailer's upload lock is held while the set of uploading correlation ids
                    // is cleared, so code that uses the same lock does not see it half-cleared.
                    val uploadLock = mailer.uploadLock
                    uploadLock.lock()
                    mailer.uploadingCorrelationIds.clear()
                    uploadLock.unlock()

                    /* Trigger sender to resend any cached messages */
                    /* App must be in foreground and connection available in the service */
                    if (AppHelper.isXmppConnected()) {
                        Timber.i("Foregrounded and xmpp still connected, start sending unsent Stanzas")
                        if (!preferenceService.isStanzaResendDisabled()) {
                            stanzaSender!!.triggerSendingWithDelay()
                        }
                    } else {
                        Timber.i("Foregrounded and xmpp no longer connected, reconnect")
                        ConnectionManager.tryServiceStart()
                    }

                    /* Requested hold that we took on app sleep */
                    if (peerHandlerService.isKeepScreenOnTaken(peerConnectionHelper.currentCall)) {
                        Timber.v("Getting a call. Ignore lock")
                    } else {
                        Timber.i("[STARTUP] App Notifications: ${if (NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) "Enabled" else "Disabled"}")

                        try {
                            // AUTO_TIME equal to 1 means the device takes its time from the
                            // network. Otherwise reportLoader adjusts the date. A missing setting
                            // is only printed, and startup continues.
                            val isAutoTime =
                                Settings.Global.getInt(
                                    contentResolver,
                                    Settings.Global.AUTO_TIME
                                ) == 1
                            if (isAutoTime) {
                                println("blah")
                            } else {
                                reportLoader.getTimeAndAdjustDate()
                            }

                        } catch (e: Settings.SettingNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // ON_DESTROY: tears down bus subscribers, the peer-connection helper, any active
                // call or conference, and both service bindings.
                Timber.i("%s Application onDestroy() locking App", "[STARTUP]")
                // The isRegistered check avoids unregistering a subscriber that never registered.
                if (EventBus.getDefault().isRegistered(messageProcessor)) {
                    EventBus.getDefault().unregister(messageProcessor)
                }
                EventBus.getDefault().unregister(mailbox)
                peerConnectionHelper.shutdown()

                // With no keep-screen-on hold, an active call is ended. If there is a current or
                // pending peer-to-peer call, that call is ended; otherwise the conference is
                // terminated. Then the call manager leaves the bus and releases its sounds.
                if (!peerHandlerService.isKeepScreenOnTaken(peerConnectionHelper.currentCall)) {
                    val manager = getCallManager()!!
                    if (manager.callConnectionStatusService.isInCall) {
                        Timber.i("[CALL-LOG] destroy() isOnCall")
                        val callPeerHelper = manager.peerConnectionHelper
                        if (callPeerHelper.currentCall != null || !callPeerHelper.pendingCalls.isEmpty()) {
                            Timber.i("[CALL-LOG] destroy() is on p2p call. end call")
                            manager.peerConnectionHelper.endP2PCall()
                        } else {
                            Timber.i("[CALL-LOG] destroy() is on conf call. calling leaveConferenceCall()")
                            AppHelper.getInstance().getConferenceManager()!!.onConferenceTerminated()
                        }
                    } else {
                        Timber.i("[CALL-LOG] destroy() we're not on a call.")
                    }
                    EventBus.getDefault().unregister(manager)
                    manager.callSoundEffectService.release()
                }

                // The conference manager stays registered on the bus while it is in a conference,
                // so it keeps receiving events for that conference.
                if (getConferenceManager() != null) {
                    if (!getConferenceManager()!!.isInConference()) {
                        EventBus.getDefault().unregister(getConferenceManager()!!)
                    }
                }

                // Unbinds only bindings that were recorded as made, because unbinding a connection
                // that is not bound throws IllegalArgumentException.
                if (callServiceBound) {
                    unbindService(callServiceConnection)
                }

                if (conferenceServiceBound) {
                    unbindService(conferenceServiceConnection)
                }

                NotificationHelper.ringtonePlayer?.release()

            } else if (event == Lifecycle.Event.ON_PAUSE) {
                // ON_PAUSE: if the lock-screen pause service holds media, the app is treated as
                // still in the foreground and nothing here changes.
                Timber.i("%s OnEnterBackground", "[STARTUP]")

                /* Check if the application requested media session to be held */
                val mediaRequested = lockScreenPauseService.isPaused

                if (!mediaRequested) {
                    isForeground = false

                    /* Stop the app and close app related flows */
                    EventBus.getDefault().post(AppBackgroundEvent())

                    /*
                      * Use timeoutDisconnectService.scheduleDisconnectTimeout() instead of disconnectFromXmpp()
                      * so a "lazy" disconnect is done where we try and wait for incoming messages
                      * before disconnecting
                      */
                    timeoutDisconnectService.scheduleDisconnectTimeout()

                    mediaActive = false
                    // Unregisters the connectivity receiver and clears the flag, so the next
                    // ON_START registers a fresh one.
                    connectionReceiver?.let { connectionReceiver ->
                        if (connectionReceiverRegistered) {
                            unregisterReceiver(connectionReceiver)
                            connectionReceiverRegistered = false
                        }
                    }

                    /* Update the last background timestamp */
                    lockScreenAutoLockTimeoutService.onEnterBackground()
                } else {
                    Timber.i("%s Application onEnterBackground and we're requesting media", "[STARTUP]")
                }

            } else if (event == Lifecycle.Event.ON_STOP) {
                // ON_STOP: when the flag set on ON_START is true and the profile is one of the two
                // white-label ones, the launcher alias is switched. The matching alias is enabled
                // and the default alias is disabled.
                val isEnvestnet = preferenceService.getBoolean("is_envestnet", false)
                if (isEnvestnet &&
                    isWhiteLabelProfile()
                ) {
                    // The isWhiteLabelProfile check above guarantees that one of the two branches
                    // below matches, so the default value here is always overwritten before it is
                    // used.
                    var aliasName = "com.fenvotor.saltim.alias.DefaultAlias"
                    when(PortalConfig.getProfileName()) {
                        "ENVESTNET" -> aliasName = "com.fenvotor.saltim.alias.EnvestnetAlias"
                        "WABASH" -> aliasName = "com.fenvotor.saltim.alias.WabashAlias"
                    }
                    // DONT_KILL_APP changes the launcher component without stopping the running
                    // process. The package name is fixed, so the alias names must belong to that
                    // package.
                    packageManager.setComponentEnabledSetting(
                        ComponentName("com.cascade.secure", aliasName),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP)


                    packageManager.setComponentEnabledSetting(
                        ComponentName("com.cascade.secure", "com.fenvotor.saltim.alias.DefaultAlias"),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP)
                }
            }
        }
    }

    override fun onCreate() {
        // Assigned before anything else because AppDatabase.setupDb below calls getDeviceId, which
        // uses AppHelper.getInstance() when it has to create and store a new id.
        instance = this
        // The database is set up with the device id before super.onCreate(), and so before Hilt
        // injection; anything injected can rely on an open database.
        AppDatabase.setupDb(applicationContext, AppHelper.getDeviceId(this))

        super.onCreate()

        /* Set whether logging is enabled */
        diagnosticsService.initLogging()
        // Logging is configured right after injection, so the startup steps below are logged under
        // the chosen settings.
        diagnosticsService.enableDiagnosticLogs()

        /* Set default theme which can be called from Activities that haven't been themed */
        setTheme(getAppTheme())

        /* This receiver is used to kickstart XMPP connection as we monitor for network changes */
        connectionReceiverRegistered = false

        /* Ensure all data is wiped on install to avoid issues with previous installs */
        Timber.i("Checking if we need to wipe data")
        // Internal storage is wiped only when the cleaned flag is not set and the device is an x86
        // emulator; on other devices this step does nothing.
        val cleaned = preferenceService.getBoolean("internal_storage_cleaned", false)
        if (!cleaned) {
            if (deviceInfoProvider.isX86AndroidEmulator) {
                fileService.clearInternalStorage(this)
            }
        }

        /* Delete old files from internal storage */
        if (fileService.isRetentionPeriodSet()) {
            Timber.i("Checking for expired files")
            var expiredCutoff: DateTimeFactory? = DateTimeFactory()
            val retentionMillis: Long? = fileService.getRetentionPeriodMillis()
            if (retentionMillis != null) {
                expiredCutoff = expiredCutoff!!.minus(retentionMillis)
            } else {
                expiredCutoff = null
            }

            // listFiles returns null if the directory cannot be read, and ?.forEach then skips the
            // loop. File.delete does not recurse, so a non-empty subdirectory stays.
            val internalFiles = File(this.filesDir.path).listFiles()
            internalFiles?.forEach { file ->
                val fileDate = DateTimeFactory(file.lastModified())
                if (fileDate.isBefore(expiredCutoff)) {
                    Timber.i("Removing file from internal storage as it is out of date: %s", file.name)
                    file.delete()
                }
            }
        }

        /* Set up logging */
        loggingService.plantTrees()

        /* Initialize WorkManager */
        WorkManager.initialize(
            this,
            getWorkManagerConfiguration()
        )

        deviceService.doDeviceInit()
        cloudMessagingHandler.onInit()

        // The services are bound early so the managers are likely to be connected by the time
        // callers ask for them; they still arrive asynchronously.
        bindCallService()
        bindConferenceService()

        notificationChannelService.createNotificationChannels()

        // Initialise Olm library and OlmServices
        olmService.init()

        // Set up Event Bus
        Timber.v("Setting up Eventbus Index")
        try {
            // The subscriber index must be installed before the first EventBus.getDefault() call.
            // installDefaultEventBus throws EventBusException if a default bus already exists;
            // that is caught, and the existing default is then used.
            EventBus.builder()
                .logNoSubscriberMessages(false)
                .addIndex(EventSubscriberIndex())
                .installDefaultEventBus()
        } catch (ex : EventBusException) {
            Timber.e(ex.toString())
        }

        // Runs only when an account exists. The fetch is asynchronous, so the steps after this
        // point run before PortalConfig is refreshed.
        fetchBrokerConfig()

        // Registering also delivers the last sticky IxrolixEvent already posted, so a ixrolix
        // requested before this point starts its broker task here.
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration is guarded because EventBus throws if the same subscriber registers
            // twice.
            EventBus.getDefault().register(this)
        }

        // this wipes any theoretical secrets that haven't been emptied by the attachment cleaner
        messageRepository.cleanUpEmptySecrets()
        groupRepository.sanitizeJoiningDates()

        /* Clear expired burn after delivery messages if any */
        BurnDelayReceiver.triggerBdAlarmFromReceiver(applicationContext)

        // From here on, process-wide ON_START, ON_STOP and the other lifecycle events reach
        // AppLifecycleObserver.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
        registerActivityLifecycleCallbacks(activityTrackerService)

        /* Setup Mailer listener for onCallEvent() since call events can happen when app is foregrounded */
        if (!EventBus.getDefault().isRegistered(mailer)) {
            // The mailer is registered here, at startup, and stays registered whether the app is
            // in the foreground or the background.
            EventBus.getDefault().register(mailer)
        }

        // This can leave stanzaSender null when PortalConfig has no service name yet;
        // BrokerDetailsTask calls initStanzaSender again once the config is set.
        initStanzaSender()

        /* Reset JID queue for awaiting one-time-keys */
        SettingsStore.setStringSet("awaiting_otk_jids", HashSet<String>())

        /* Prefetch recents and contacts for the call tab */
        CacheStore.cache.setContacts(ArrayList(contactRepository.getContacts()))

        /* Prefetch roster circles for the app */
        val circles = rosterCircleRepository
            .dao
            .queryBuilder()
            .orderAsc(
                RosterCircleDao.Properties.Name)
            .list()
        CacheStore.cache.setRosterCircles(ArrayList(circles))

        // Let's kick out an initialization worker to remove any attachments which are no longer needed
        val workRequest = OneTimeWorkRequest.Builder(AttachmentCleanupWorker::class.java).build()
        // Unique work with the KEEP policy: if work named updateAttachments is already pending or
        // running, this request is dropped instead of queued a second time.
        WorkManager.getInstance()
            .beginUniqueWork("updateAttachments", ExistingWorkPolicy.KEEP, workRequest)
            .enqueue()

        Timber.i("[STARTUP] app started. Version: 11.32.0(113200) Locale: " + Locale.getDefault())
    }

    /**
     * Android calls onTerminate only on emulated processes, never on real devices, so this
     * unregister does not run in production.
     */
    override fun onTerminate() {
        super.onTerminate()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The stanzaSender?.released != false check is true when no sender exists (null != false) or
     * when the existing one is released, and false when a live sender exists. A new sender needs
     * both an account and a service name.
     */
    fun initStanzaSender() {
        /* Setup SendingTasks */
        if (AppHelper.getInstance().stanzaSender?.released != false) {
            if (saltAccountService.getAccount() !== null
                && PortalConfig.getServiceName() != null) {
                AppHelper.getInstance().stanzaSender = ConnectionManager(applicationContext)
            }
        }
    }

    /**
     * Reports only the XMPP holder's state. AppHelper.isXmppConnected checks the network first and
     * then calls this.
     */
    fun isConnected(): Boolean {
        return xmppConnectionService.isConnected
    }

    /** Whether the device has a network connection (the XMPP connection aside). */
    fun isOnline(): Boolean = ConnectionReceiver.NetworkChecker.isConnected(this)

    /** An AsyncTask for downloading meta information from the public broker. */
    @SuppressLint("StaticFieldLeak")
    inner class BrokerDetailsTask
    /**
     * Create a new meta information download task.
     */
    internal constructor(private val profileName: String, private val ixrolix: Boolean) : AsyncTask<Void, Void, Void>() {

        // The broker host is read once, when the task is constructed. A later change to
        // broker_host affects only tasks created after that change.
        private val brokerBaseUrl = "https://${PreferenceReader.getString("broker_host", "client-broker.example")}/"

        /* Portal */
        private var portalHost: String? = null

        /* XMPP */
        private var xmppHost: String? = null
        private var xmppDomain: String? = null

        /* Conference */
        private var serviceName: String? = null
        private var conferenceHost: String? = null
        private var groupHost: String? = null

        /* TURN */
        private var turnHost: String? = null

        /* Other details */
        private var errorMessage: String? = null
        private var bugReportEmail: String? = null
        private var reportHost: String? = null
        // Filled only when the meta.json has a SPKI_FINGERPRINTS array; the list is passed to
        // PortalConfig as part of the runtime config.
        private var spkiFingerprints: ArrayList<String>? = null

        init {
            Timber.v("Getting broker details and ixrolix = $ixrolix")
        }

        override fun doInBackground(vararg params: Void): Void? {
            // Renames the worker thread so this fetch can be identified in logs and thread dumps.
            Thread.currentThread().name = "Acme-AT-GetBrokerDetails"

            val url = "$brokerBaseUrl${profileName}/meta.json"
            val client = OkHttpClient()
            val request: Request = Request.Builder()
                .url(url)
                .build()

            try {
                // execute() is synchronous, which is acceptable here because doInBackground runs
                // off the main thread.
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val body = response.body!!.string()
                    try {
                        val json = JSONObject(body)

                        /* Ensure all fields are available */
                        if (json.has("PORTAL_HOST")) {
                            portalHost = json.getString("PORTAL_HOST")
                        } else {
                            errorMessage = "No portal host available from broker"
                            Timber.e("No portal host available from broker")
                            errorMessage = "No portal host available from broker"
                            Timber.e("No portal host available from broker")
                        }

                        // One host fills several fields. For example, XMPP_HOST "chat.demo" gives
                        // service name and TURN host chat.demo, and conference and group host
                        // conference.chat.demo.
                        if (json.has("XMPP_HOST")) {
                            xmppHost = json.getString("XMPP_HOST")
                            serviceName = xmppHost
                            turnHost = xmppHost //Backup in case we don't get a TURN host
                            conferenceHost = "conference.$serviceName"
                            groupHost = conferenceHost
                        } else {
                            errorMessage = "No xmpp host available from broker"
                            Timber.e("No xmpp host available from broker")
                            Timber.e(errorMessage)
                        }

                        // Overrides the TURN host taken from XMPP_HOST when the broker supplies a
                        // separate one.
                        if (json.has("TURN_HOST")) {
                            turnHost = json.getString("TURN_HOST")
                        }

                        if (json.has("XMPP_DOMAIN")) {
                            xmppDomain = json.getString("XMPP_DOMAIN")
                        } else {
                            errorMessage = "No xmpp domain available from broker"
                            Timber.e("No xmpp domain available from broker")
                            Timber.e(errorMessage)
                        }

                        if (json.has("BUG_REPORT")) {
                            bugReportEmail = json.getString("BUG_REPORT")
                        }

                        if (json.has("REPORT_HOST")) {
                            reportHost = json.getString("REPORT_HOST")
                        }

                        // optJSONArray returns null when the key is missing or is not an array;
                        // either case counts as an error and stops PortalConfig from being set up.
                        val spkis = json.optJSONArray("SPKI_FINGERPRINTS")
                        if (spkis != null) {
                            spkiFingerprints = ArrayList()
                            for (i in 0 until spkis.length()) {
                                spkiFingerprints!!.add(spkis.getString(i))
                            }
                        } else {
                            errorMessage = "No SPKIs"
                        }

                        response.close()
                    } catch (e: JSONException) {
                        errorMessage = e.toString()
                        Timber.e(e.toString())
                    }

                } else {
                    // A non-2xx response keeps only the status code as the error, and the response
                    // body is not read.
                    errorMessage = "Failed to get meta info from broker. resp code: ${response.code}"
                    Timber.e(errorMessage)
                    response.close()
                }
            } catch (e: IOException) {
                errorMessage = e.message
                Timber.v(e.message)
            }

            /* Return null here to suppress warning about null AsyncTask */
            return null
        }

        // Runs on the main thread after doInBackground. Any non-empty errorMessage means
        // PortalConfig is left unchanged, and the error is only logged when crash logging is on.
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            try {
                if (errorMessage != null && errorMessage!!.isNotEmpty()) {
                    if (diagnosticsService.isCrashLoggingEnabled) {
                        Timber.e(errorMessage)
                    }
                } else {
                    /* We have profile, set up PortalConfig */
                    PortalConfig.init(PortalSettings(profileName,
                            portalHost,
                            xmppHost,
                            xmppDomain,
                            conferenceHost,
                            groupHost,
                            serviceName,
                            turnHost,
                            bugReportEmail,
                            reportHost,
                            spkiFingerprints), applicationContext)

                    // Once PortalConfig has a service name, this can create the stanza sender that
                    // onCreate could not.
                    initStanzaSender()

                    if (ixrolix) {
                        val infoString =
                            "Received the following runtime config:\n" +
                                    "Domain: $profileName\n" +
                                    "Portal host: $portalHost\n" +
                                    "XMPP host: $xmppHost\n" +
                                    "XMPP domain: $xmppDomain\n" +
                                    "Conference host: $conferenceHost\n" +
                                    "Group host: $groupHost\n" +
                                    "Service name: $serviceName\n" +
                                    "TURN server: $turnHost\n" +
                                    "bug report email: $bugReportEmail\n"
                        Timber.v("[IXROLIX] $infoString")

                        Timber.v("[IXROLIX] Storing domain as $profileName")
                        // For a rehoming, the new profile name is stored as PROFILE user data on
                        // the Android account, if one exists, before the rehoming service gets the
                        // new domain and host.
                        AccountHelper.getAccount(AppHelper.getInstance().applicationContext)?.let {
                            AccountManagerHolder.getAccountManager().setUserData(
                                it,
                                "PROFILE",
                                profileName
                            )
                        }

                        ixrolixService.ixrolixWithNewDetails(PortalConfig.xmppDomain, PortalConfig.getXmppHost()!!)
                    }
                }
            } finally {
                // In a finally block, so after a normal fetch startup setup runs whether the fetch
                // succeeded, failed or threw. A ixrolix never calls it.
                if (!ixrolix) {
                    finishAppSetup()
                }
            }
        }
    }

    /**
     * Only signed-in users fetch broker config. getProfile() must not return null here, or the !!
     * throws and no broker task starts.
     */
    fun fetchBrokerConfig() {
        if (saltAccountService.getAccount() !== null) {
            val profileName = preferenceService.getProfile()
            BrokerDetailsTask(profileName!!, false).execute()
        }
    }

    /***
     * Message handler
     */

    @Subscribe
    fun onEvent(msgEvent: MessageEvents.ConversationRead) {
        // Creates the notification only when message notifications are on and the conversation's
        // handle is not the local user's own JID.
        if (preferenceService.areMessagesEnabled()
            && msgEvent.conversation.handle != LocalUserIdentity.jid) {
            Timber.v("Creating message notification")
            notificationService.createMessageNotification(msgEvent.conversation)
        } else {
            Timber.v("Couldn't create message notification, messages not enabled")
        }
    }

    @Subscribe
    fun onEvent(msgEvent: MessageEvents.ConversationMute) {
        // Same checks as the handler above, but updates the existing notification rather than
        // creating a new one.
        if (preferenceService.areMessagesEnabled()
            && msgEvent.conversation.handle != LocalUserIdentity.jid) {
            Timber.v("Updating message notification")
            notificationService.updateMessageNotification(msgEvent.conversation)
        } else {
            Timber.v("Couldn't update message notification, messages not enabled")
        }
    }

    @Subscribe
    fun onEvent(msgEvent: MessageEvents.ChatReactAction) {
        // cancelEventDelivery stops delivery to subscribers with lower priority. EventBus allows
        // it only from a POSTING-mode handler while the event is being delivered, which holds for
        // this default @Subscribe.
        EventBus.getDefault().cancelEventDelivery(msgEvent)
            if (preferenceService.areBroadcastsEnabled()
                && msgEvent.chat.sender != LocalUserIdentity.jid
            ){
                Timber.v("Creating message notification")
                notificationService.createBroadcastNotification(msgEvent.chat)
            } else {
                Timber.v("Couldn't create message notification, messages not enabled")
            }
    }

    @Subscribe
    fun onEvent(msgEvent: MessageEvents.ChatEditAction) {
        Timber.i("KIM CRITICAL BROADCAST - BROADCAST READ EVENT RECEIVED")

        // Cancelled before the checks run, so lower-priority subscribers never get this event,
        // even when broadcasts are turned off.
        EventBus.getDefault().cancelEventDelivery(msgEvent)

        if (preferenceService.areBroadcastsEnabled()
            && msgEvent.chat.sender != LocalUserIdentity.jid
        ) {
            Timber.v("Cancelling Broadcast notification")
            notificationService.cancelBroadcastNotification(msgEvent.chat.isAlert)
            BroadcastNotifier.dismissBroadcast(msgEvent.chat)
        } else {
            Timber.v("Couldn't cancel broadcast notification, broadcasts not enabled")
        }
    }

    /**
     * Priority 1 puts this handler ahead of default-priority (0) subscribers, so cancelling the
     * event keeps them from receiving it.
     */
    @Subscribe(priority = 1)
    fun onEvent(msgEvent: MessageEvents.TextMessage) {
        Timber.i("Message READ EVENT RECEIVED")
        EventBus.getDefault().cancelEventDelivery(msgEvent)
        // The event's text is used as the packet id. Only critical messages have their
        // notification cancelled; no notification is touched when no message is found.
        val message = messageRepository.findByPacketId(msgEvent.text)
        if (message != null) {
            if (preferenceService.areMessagesEnabled()
                && message.getCritical()
            ) {
                val jid =
                    if (message.isGroupMessage()) messageRepository.getGroup(message.getGroup_jid())?.jid
                    else message.getRelated_jid()
                Timber.v("Cancelling Critical Message notification")
                // The notification id is the hash of the group JID or related JID. When the group
                // lookup returns null, Kotlin's null hashCode() is 0, so id 0 is cancelled.
                notificationService.cancelNotification(jid.hashCode())
            } else {
                Timber.v("Couldn't cancel critical message notification, messages not enabled")
            }
        }
    }

    @Subscribe
    fun onEvent(event: FoundInviterEvent) {
        Timber.i("[NOTIFICATIONS] Creating collab notification. Filter level: " + NotificationHelper.getInterruptionFilterDescription(applicationContext))

        val intent = Intent(applicationContext, ClientInviteActivity::class.java)

        // Tab 2 is chosen when the broadcast_channels preference is on (it defaults to true) and
        // tab 1 otherwise; MainActivity receives the tab through EXTRA_SHOW_TAB.
        val showTab = if (PreferenceManager.getDefaultSharedPreferences(AppHelper.getInstance().applicationContext)
                .getBoolean(
                    "broadcast_channels",
                    true
                ))
            2
        else
            1

        /* Set up the broadcast or message tab as parent */
        val stackBuilder = TaskStackBuilder.create(applicationContext)
        // Back navigation from the invite screen goes to MainActivity on the chosen tab, above
        // SingleConversationActivity's declared parent stack.
        stackBuilder.addParentStack(SingleConversationActivity::class.java)
        stackBuilder.addNextIntent(Intent(applicationContext, MainActivity::class.java).putExtra("EXTRA_SHOW_TAB", showTab))
        stackBuilder.addNextIntent(intent)

        val resultPendingIntent = stackBuilder.getPendingIntent(0, NotificationHelper.PENDING_INTENT_FLAGS)

        val mBuilder = NotificationCompat.Builder(applicationContext, "general_notifications")

        mBuilder.setContentTitle(applicationContext.getString(R.string.invitation_to_collaborate))
            .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_notification_launcher)
                .setColor(ContextCompat.getColor(applicationContext, R.color.accent))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)

        // Uses the fixed id 4, so a new invite notification replaces the previous one instead of
        // adding another.
        NotificationHelper.notifyNotification(applicationContext, 4, mBuilder.build())
    }

    @Subscribe
    fun onEvent(e: AttachmentEvents.RequestUploadSlot) {
        /* Get the connection */
        try {
            // Without a live XMPP connection, the slot listener is told the slot was denied rather
            // than left waiting.
            if (AppHelper.isXmppConnected()) {
                /* Create and request the slot */
                val xep0363 = XEP0363(xmppConnectionService.connection as XMPPTCPConnection?)
                Timber.v("Requesting slot for filename: " + e.filename + " and size: " + e.numBytes)
                xep0363.requestSlot(e.filename, e.numBytes, e.slotGrantedListener)
            } else {
                e.slotGrantedListener.slotDenied("No connection available")
            }
        } catch (ex: SmackException.NotConnectedException) {
            // A connection that drops during the slot request ends the same way as having no
            // connection at the start.
            e.slotGrantedListener.slotDenied("No connection available")
        }
    }

    /**
     * Sticky, so the most recent IxrolixEvent posted before this class registered is still
     * delivered when it registers.
     */
    @Keep
    @Subscribe(sticky = true)
    fun onEvent(e: IxrolixEvent) {
        Timber.v("Requesting new information from broker for domain: " + e.newProfile)
        // Each event starts a rehoming fetch (ixrolix set to true), so finishAppSetup does not run
        // afterwards.
        BrokerDetailsTask(e.newProfile, true).execute()
    }

    /***
     * Utility functions
     */

    object AppHelper {

        @JvmStatic
        fun getInstance() : SaltIMApplication {
            return instance
        }

        @JvmStatic
        fun getDeviceId(context: Context): String {
            // The id is generated once and then reused from the stored preference on later calls.
            var deviceId: String? = PreferenceReader.getString("deviceId", null)
            if (deviceId == null) {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (androidId != null) {
                    try {
                        // The id is the MD5 of a fixed prefix plus ANDROID_ID, written in hex.
                        // BigInteger drops leading zero digits, so the id can be shorter than 32
                        // characters.
                        val input = "com.cascade.secure" + androidId
                        /* Just use MD5 here since result is just a device ID */
                        val md = MessageDigest.getInstance("MD5")
                        val messageDigest = md.digest(input.toByteArray())
                        val number = BigInteger(1, messageDigest)
                        deviceId = number.toString(16)
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    }
                }
                if (deviceId == null) { //Failed MD5
                    // A random UUID is used when ANDROID_ID is null or MD5 is unavailable.
                    deviceId = UUID.randomUUID().toString()
                }
                // Stored with apply(), which writes asynchronously; the in-memory preferences are
                // updated right away.
                PreferenceManager.getDefaultSharedPreferences(AppHelper.getInstance().applicationContext)
                        .edit()
                        .putString("deviceId", deviceId)
                        .apply()
            }
            return deviceId!!
        }

        /* XMPP */
        @JvmStatic
        fun getXmppAddress(): String {
            // Joins the local username and the XMPP host from PortalConfig.
            return LocalUserIdentity.username + "@" + PortalConfig.getXmppHost()
        }

        @JvmStatic
        fun isXmppConnected(): Boolean {
            // Checks for any network first, so an XMPP holder that still reports a connection is
            // ignored while the device is offline.
            if (!ConnectionReceiver.NetworkChecker.isConnected(getInstance().applicationContext)) {
                Timber.i("isXmppConnected? We have no available internet connection so returning false")
                return false
            }

            val result = getInstance().isConnected()
            Timber.i("isXmppConnected? returning: $result")
            return result
        }
    }
}

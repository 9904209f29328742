/*
 * Shared base for the app's screens: it links each activity to the EventBus only while it is
 * resumed, and turns bus events into dialogs, screen launches and status bar updates. It also
 * offers no-op hooks that subclasses override. Registration happens in onResume and is dropped in
 * onPause, so the subscribers below fire only for the foreground activity. Screen security is
 * applied in onCreate, again on each onResume and whenever a screenshot event arrives. The status
 * bar colour is set on each onStart and on theme events, and two companion flags are shared by
 * every instance in the process.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.attachments.ActivityService
import app.call.PeerHandlerService
import app.notification.NotificationService
import callbacks.BaseHiltActivity
import app.ui.callbacks.DialogButtonColorListener
import app.ui.callbacks.DismissDialogListener
import calls.events.actions.ResetRequest as ClientSuspendedEvent
import calls.events.actions.ConnectionStateEvent as ConnectionEstablishedEvent
import calls.events.actions.SyncEvent as ConnectionFailedEvent
import calls.events.actions.ConnectionLostEvent
import calls.events.actions.ConnectionRestrictedEvent
import calls.events.actions.PinSetupEvent as DefaultIconFactory
import calls.events.actions.IxrolixEvent as ScreenshotsDisabledEvent
import calls.events.actions.ReconnectingEvent as ScreenshotsEnabledEvent
import calls.events.actions.ConversationsSyncEvent as ThemeChangedEvent
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import config.PortalConfig
import config.ProfileHelper
import preferences.PreferenceService
import lockscreen.LockScreenPauseService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import peer.PeerConnectionHolder
import timber.log.Timber
import java.util.Locale
import javax.inject.Inject
import ui.dialogs.DataSaverDialog
import ui.dialogs.ListCallback

/**
 * Base activity handling event bus registration, connection events and the status bar colour.
 */
open class BaseActivity : BaseHiltActivity(), ListCallback{
    companion object {
        /**
         * Set true in onResume and false in onPause of whichever instance runs them, so one value
         * is shared by every subclass rather than kept per screen.
         */
        @JvmField
        var resumed: Boolean = false
        /**
         * Nothing here resets it once onEventConnectionRestricted sets it, so the Data Saver
         * dialog appears at most once per process, however many activities resume.
         */
        @JvmField
        var connectionRestrictedShown = false
    }

    /**
     * Read with !! in applyStatusBarColor, which runs from onStart; a null value at that point
     * throws.
     */
    @JvmField
    @Inject
    var themeManager: PeerConnectionHolder? = null

    @Inject
    lateinit var preferences: PreferenceService

    @JvmField
    @Inject
    var dataStore: LockScreenPauseService? = null

    @Inject
    lateinit var screenSecurityManager: ActivityService

    @JvmField
    var subtitle:String? = null
    @JvmField
    var networkState: NotificationService? = null

    /**
     * ListCallback delivery is ignored here; subclasses that need the list override it.
     */
    override fun deliver(list: ArrayList<*>) {
        // no-op
    }

    /**
     * Called when the connection is established; override as needed
     */
    open fun onConnectionEstablished() {
        //no-op
    }
    /**
     * Hook called by the ConnectionLostEvent subscriber on the main thread while this activity is
     * registered; the default does nothing.
     */
    open fun onConnectionLost() {
        //no-op
    }
    /**
     * Subclasses get permission results here because onRequestPermissionsResult is final; it is
     * called after the superclass has handled them.
     */
    open fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Applied before subclasses set their content, then again on every onResume and on each
        // screenshot event.
        screenSecurityManager.applyScreenSecurity(this)
        Timber.i("[UI] ${this::class.java.simpleName} onCreate - ${"Locale: ${Locale.getDefault()}"}")
        ProfileHelper.applyProfileFor(this, PortalConfig.getProfileName())
    }

    override fun onPause() {
        Timber.i("[UI] ${this::class.java.simpleName} onPause")
        super.onPause()

        // Cleared before unregistering, so the shared flag reads false between this onPause and
        // the next onResume of any BaseActivity.
        resumed = false
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

    }
    override fun onPostResume() {
        Timber.i("[UI] ${this::class.java.simpleName} onPostResume")
        super.onPostResume()

        val networkManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // ENABLED means Data Saver blocks background data for this app; WHITELISTED or DISABLED
        // post nothing.
        if (networkManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            // Background data usage is blocked for this app. Wherever possible,
            // the app should also use less data in the foreground
            Timber.d("Data Saver enabled.")
            // Posted after onResume has registered this activity, so its own
            // onEventConnectionRestricted receives it on the main thread; the shared flag then
            // limits the dialog to the first time.
            EventBus.getDefault().post(ConnectionRestrictedEvent())
        }
    }

    final override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        handlePermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        Timber.i("[UI] ${this::class.java.simpleName} onResume")
        super.onResume()
        // Reapplied on every resume so a change made while this screen was in the background takes
        // effect when it returns.
        screenSecurityManager.applyScreenSecurity(this)

        resumed = true
        // Guarded because a subclass such as ViewVideoActivity also registers in onCreate, and
        // EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

    }

    override fun onStart() {
        Timber.i("[UI] ${this::class.java.simpleName} onStart")
        super.onStart()
        // Recomputed on each start so a call that began or ended while the activity was stopped is
        // reflected.
        applyStatusBarColor()
    }

    /**
     * Keeps the subtitle in the field as well as on the action bar; with no action bar only the
     * field changes, and null clears both.
     */
    open fun setSubtitle2(subtitle:String?) {
        this.subtitle = subtitle
        supportActionBar?.subtitle = subtitle
    }
    /**
     * Shows the data saver dialog once.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventConnectionRestricted(event: ConnectionRestrictedEvent) {
        // Checked and set on the main thread before the dialog is shown, so later events in the
        // same process are ignored.
        if (!connectionRestrictedShown) {
            connectionRestrictedShown = true
            DataSaverDialog(this).show()
        }
    }

    /**
     * Client suspended: opens the suspension screen and closes this activity.
     */
    @Subscribe
    fun onEvent(event: ClientSuspendedEvent) {
        // No threadMode is given, so this runs on the posting thread; the suspension screen is
        // started before this activity finishes.
        startActivity(Intent(this, ClientSuspendedActivity::class.java))
        finish()
    }

    /**
     * Force PIN enabled and no PIN set.
     * Launch PinSetup.
     */
    @Subscribe
    fun onEventForcePinSetup(event: DefaultIconFactory) {
        // Both conditions must hold: force_pin_enabled, which defaults to false when absent, and
        // no stored PIN; otherwise the event is ignored.
        if (preferences!!.getBoolean("force_pin_enabled", false) && preferences!!.pin == null) {
            Timber.v("FORCE_PIN enabled")

            val mode = PassCodeSetupActivity.Mode.SETUP
            val forcePinIntent = Intent(this, PassCodeSetupActivity::class.java)
            forcePinIntent.putExtra("MODE", mode.toString())
            forcePinIntent.putExtra("EXTRA_INITIAL", true)
            // MODE carries the enum name SETUP, and EXTRA_INITIAL is true for
            // PassCodeSetupActivity; FLAG_ACTIVITY_NEW_TASK is added at launch.
            startActivity(forcePinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Applies status bar colour.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ThemeChangedEvent) {
        applyStatusBarColor()
    }

    /**
     * Sets the status bar colour depending upon call state
     */
    open fun applyStatusBarColor() {
        // Worked case: with a call active the colour is positive, whatever the profile. With no
        // call, the profile ENVESTNET gives primary_envestnet and any other name gives primary;
        // the match is case-sensitive.
        val isEnvestnet = PortalConfig.getProfileName().equals("ENVESTNET")
        val callInfo = themeManager!!.peerConnectionHelper.callInfo

        val defaultColor = if (themeManager!!.service.isCallActive(callInfo)) R.color.positive
        else if (!isEnvestnet) R.color.primary else R.color.primary_envestnet

        setStatusBarColor(defaultColor)
    }

    private fun setStatusBarColor(defaultColor: Int) {
        val window = this.window
        // The window must draw system bar backgrounds for statusBarColor to have any effect; the
        // resource id is resolved to a colour int first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, defaultColor)
    }

    /**
     * EventBus picks among the overloaded onEventMainThread methods by parameter type, so each
     * overload receives only its own event class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConnectionEstablishedEvent) {
        Timber.i("[BASE-ACT-CONN] Connection Established")
        onConnectionEstablished()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConnectionLostEvent) {
        Timber.i("[BASE-ACT-CONN] Connection Lost")
        onConnectionLost()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScreenshotsEnabledEvent) {
        Timber.v("screenshots enabled")
        // Both screenshot events make the same call, so screenSecurityManager, not the event type,
        // decides the resulting state.
        screenSecurityManager.applyScreenSecurity(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScreenshotsDisabledEvent) {
        Timber.v("screenshots disabled")
        screenSecurityManager.applyScreenSecurity(this)
    }

    /**
     * Shows a warning dialog when the connection to the service fails.
     *
     * @param event [ConnectionFailedEvent]
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConnectionFailedEvent) {
        Timber.d("Received connection failed but we're not deauthorized. Throwing up warning dialog")
        val theme = SaltIMApplication.getAlertDialogTheme()

        // Built with the app's alert theme and not cancelable, so only the dismiss button closes
        // it; DialogButtonColorListener is attached as the show listener for this dialog.
        val builder = AlertDialog.Builder(this, theme)
        builder.setTitle("Unable to connect to service")
                .setMessage("Please try again later or contact your administrator.")
                .setPositiveButton(getString(R.string.dismiss), DismissDialogListener())
                .setCancelable(false)
        val dialog = builder.create()
        dialog.setOnShowListener(DialogButtonColorListener(this, dialog))
        dialog.show()
    }

}

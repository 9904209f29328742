package com.fenvotor.saltim.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.broadcast.DispatchClickListener
import app.conversation.listeners.ActionClickListener
import app.conversation.listeners.ActionRunnable
import app.invites.AddressBookFragment
import app.invites.BroadcastChannelsFragment
import app.invites.MessagesFragment
import app.notification.NotificationPackageMarker
import app.notification.NotificationService
import app.notifications.DoNotDisturbPrompter
import app.ui.dialogs.DialogFactory
import app.ui.dialogs.NotDisturbAccessListener
import calls.events.actions.BottomNavEvent
import calls.events.actions.ClearAction
import calls.events.actions.ContactSyncEvent
import calls.events.actions.GroupUpdatedEvent
import calls.events.actions.JidEvent
import calls.events.actions.LongHolder
import calls.events.actions.MessageRequests
import calls.events.actions.NotificationRefreshEvent
import calls.events.actions.StringHolder
import calls.events.actions.SyncCompleteEvent
import calls.events.actions.TabsUpdatedEvent
import calls.events.actions.TimerChangedEvent
import calls.events.actions.TimerErrorEvent
import calls.events.actions.UnreadCountEvent
import calls.events.actions.UpdateEvent
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import conversations.ConversationListFragment
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import profile.ProfileUpdatedEvent
import timber.log.Timber
import ui.dialogs.NewDeviceDialog
import ui.dialogs.UpgradeDialogHelper

/**
 * The main screen: the contacts, broadcast channels, messages and calls tabs under the bottom
 * navigation bar, each with its floating action button. EXTRA_SHOW_TAB opens a tab by its
 * position; the broadcasts tab is there only while broadcast channels are on, and the calls tab
 * while calls are, so the positions of the tabs after them move with it.
 */
class MainActivity : BaseActivity() {

    companion object {
        const val EXTRA_SHOW_TAB = "EXTRA_SHOW_TAB"
        private const val STATE_TAB = "STATE_TAB"
    }

    /** The tabs, in bar order. */
    enum class Tab(val itemId: Int, val title: Int, val icon: Int) {
        CONTACTS(R.id.tab_contacts, R.string.main_tab_contacts, R.drawable.ic_permission_addressbook),
        BROADCASTS(R.id.tab_broadcasts, R.string.main_tab_broadcasts, R.drawable.ic_alert),
        MESSAGES(R.id.tab_messages, R.string.main_tab_messages, R.drawable.ic_conversation),
        CALLS(R.id.tab_calls, R.string.main_tab_calls, R.drawable.ic_call)
    }

    @Inject
    lateinit var notificationService: NotificationService

    @Inject
    lateinit var doNotDisturbPrompter: DoNotDisturbPrompter

    @Inject
    lateinit var dialogFactory: DialogFactory

    @JvmField
    var contentFrame: FrameLayout? = null

    @JvmField
    var fab: FloatingActionButton? = null

    lateinit var bottomNavBar: BottomNavigationView

    /** The tabs shown now, in bar order. */
    private val tabs = ArrayList<Tab>()

    private var currentTab: Tab? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        contentFrame = findViewById(R.id.content_frame)
        fab = findViewById(R.id.fab)
        bottomNavBar = findViewById(R.id.bottom_nav_bar)
        bottomNavBar.setOnItemSelectedListener { item ->
            tabs.firstOrNull { it.itemId == item.itemId }?.let { showTab(it) }
            true
        }
        buildTabs()
        // A recreated activity gets its fragments back from the fragment manager.
        val restored = savedInstanceState?.getString(STATE_TAB)?.let { name -> tabs.firstOrNull { it.name == name } }
        if (restored != null) {
            currentTab = restored
            bottomNavBar.selectedItemId = restored.itemId
            applyTabChrome(restored)
        } else {
            selectTab(tabFromIntent(intent))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra(EXTRA_SHOW_TAB)) {
            selectTab(tabFromIntent(intent))
        }
    }

    override fun onResume() {
        super.onResume()
        refreshBottomNavBar()
        // Another device of this account was added (SettingsSyncHandler): tell the user once.
        if (preferences!!.getBoolean("number_of_devices_changed", false)) {
            preferences!!.setBoolean("number_of_devices_changed", false)
            NewDeviceDialog(this, dialogFactory.dataService, dialogFactory.appScope, dialogFactory.deviceService).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        currentTab?.let { outState.putString(STATE_TAB, it.name) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ===========================================================
    // Tabs
    // ===========================================================

    /** Builds the bar from the features that are on; the current tab stays when it still exists. */
    private fun buildTabs() {
        val preferences = preferences!!
        tabs.clear()
        tabs.add(Tab.CONTACTS)
        if (preferences.areBroadcastsEnabled()) tabs.add(Tab.BROADCASTS)
        tabs.add(Tab.MESSAGES)
        if (preferences.isCallsEnabled()) tabs.add(Tab.CALLS)
        val menu = bottomNavBar.menu
        menu.clear()
        tabs.forEachIndexed { order, tab ->
            menu.add(Menu.NONE, tab.itemId, order, tab.title).setIcon(tab.icon)
        }
    }

    /** The tab at the position EXTRA_SHOW_TAB names; the messages tab without one. */
    private fun tabFromIntent(intent: Intent?): Tab {
        val position = intent?.getIntExtra(EXTRA_SHOW_TAB, -1) ?: -1
        return tabs.getOrNull(position) ?: Tab.MESSAGES
    }

    /** Selects [tab] on the bar and shows it. */
    private fun selectTab(tab: Tab) {
        // Selecting an item that is not selected yet calls showTab through the bar's listener.
        bottomNavBar.selectedItemId = tab.itemId
        showTab(tab)
    }

    private fun showTab(tab: Tab) {
        if (currentTab == tab) return
        Timber.i("[MAIN] Showing tab %s", tab)
        currentTab = tab
        val fragment: Fragment = when (tab) {
            Tab.CONTACTS -> AddressBookFragment()
            Tab.BROADCASTS -> BroadcastChannelsFragment()
            Tab.MESSAGES -> MessagesFragment()
            Tab.CALLS -> ConversationListFragment()
        }
        // Leaving a tab also leaves any screen pushed over it, such as adding favourites.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, tab.name)
            .commit()
        applyTabChrome(tab)
    }

    /** The title and the floating action button of [tab]; the contacts tab sets its own button. */
    private fun applyTabChrome(tab: Tab) {
        title = getString(tab.title)
        when (tab) {
            Tab.MESSAGES -> {
                fab!!.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_conversation))
                fab!!.setOnClickListener(DispatchClickListener(this, 1))
                showFab()
            }
            Tab.CALLS -> {
                fab!!.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_call))
                fab!!.setOnClickListener(ActionClickListener(this, 3))
                showFab()
            }
            else -> hideFab()
        }
    }

    fun showFab() {
        fab?.show()
    }

    fun hideFab() {
        fab?.hide()
    }

    /**
     * Opens the contact selector in [type]'s mode (0 message, 1 group call, 2 conference, 3 one
     * contact to call).
     */
    fun startContactSelector(type: Int, activity: Activity) {
        activity.startActivity(Intent(activity, ContactSelectorActivity::class.java).putExtra("COMMS_TYPE", type))
    }

    /** Offers the available update once: the event is consumed. */
    fun handleUpdateEvent(event: UpdateEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        UpgradeDialogHelper.showUpgradeDialog(this)
    }

    /** Brings the bar's unread badges up to date. */
    private fun refreshBottomNavBar() {
        ActionRunnable(this, 2).run()
    }

    // ===========================================================
    // Events. The messaging events come before the application's own subscriber (priority 1),
    // which cancels their delivery once it has raised or removed the notification.
    // ===========================================================

    @Subscribe(priority = 1)
    fun onEvent(event: MessageRequests.ChatReactAction) {
        runOnUiThread(ActionRunnable(this, 2))
    }

    @Subscribe(priority = 1)
    fun onEvent(event: MessageRequests.ChatEditAction) {
        runOnUiThread(ActionRunnable(this, 2))
    }

    @Subscribe(priority = 1)
    fun onEvent(event: MessageRequests.TextMessage) {
        runOnUiThread(ActionRunnable(this, 2))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.ChatDeleteAction) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.ChatMessageAction) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.ConversationRead) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LongHolder) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: JidEvent) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: StringHolder) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.NoOpAction) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NotificationRefreshEvent) {
        notificationService.refresh()
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearAction) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ProfileUpdatedEvent) {
        invalidateOptionsMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UnreadCountEvent) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: ContactSyncEvent) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: GroupUpdatedEvent) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: SyncCompleteEvent) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: UpdateEvent) {
        handleUpdateEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: TimerChangedEvent) {
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBottomNavBar(event: BottomNavEvent) {
        refreshBottomNavBar()
    }

    /** The features changed: the bar is built again, keeping the current tab when it is still there. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTabs(event: TabsUpdatedEvent) {
        val current = currentTab
        buildTabs()
        selectTab(if (current != null && current in tabs) current else Tab.MESSAGES)
        refreshBottomNavBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReadEvent(event: MessageRequests.ReactionRequest) {
        refreshBottomNavBar()
    }

    /**
     * Asks for Do Not Disturb access when calls and critical messages could not ring through it
     * (the lock screen asks for this after an unlock).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowNotificationDialogEvent(event: NotificationPackageMarker) {
        if (!doNotDisturbPrompter.shouldPromptDoNotDisturb()) return
        AlertDialog.Builder(this, SaltIMApplication.getAlertDialogTheme())
            .setTitle(R.string.main_dnd_title)
            .setMessage(getString(R.string.main_dnd_message, getString(R.string.app_name)))
            .setPositiveButton(R.string.main_dnd_allow, NotDisturbAccessListener(dialogFactory, this))
            .setNegativeButton(R.string.main_dnd_not_now, null)
            .show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowTimerErrorDialogEvent(event: TimerErrorEvent) {
        AlertDialog.Builder(this, SaltIMApplication.getAlertDialogTheme())
            .setTitle(R.string.main_timer_error_title)
            .setMessage(R.string.main_timer_error_message)
            .setPositiveButton(R.string.dismiss, null)
            .show()
    }
}

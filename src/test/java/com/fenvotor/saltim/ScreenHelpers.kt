package com.fenvotor.saltim

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import calls.events.actions.MessageRequests
import com.yalantis.ucrop.UCrop
import com.fenvotor.saltim.ui.main.MainActivity
import config.PortalConfig
import config.RuntimeConfig
import java.io.File
import java.time.Duration
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ui.dialogs.PermissionDialog

/** Helpers of the screen tests: open the main screen on a tab, let work finish, find what a screen shows. */
object ScreenHelpers {

    /** What the app has once the config broker answered at its start: the details of profile ACME. */
    fun loadBrokerDetails() {
        PortalConfig.init(RuntimeConfig("ACME", "localhost:8443", "localhost", "localhost", null, null, "localhost",
            null, null, null, null), RuntimeEnvironment.getApplication())
    }

    /** Opens the main screen and selects the tab with the bar item [tabId]; the screen is laid out. */
    fun openMainTab(tabId: Int): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        main.bottomNavBar.selectedItemId = tabId
        settle(main) { false }
        return main
    }

    /** Runs the main looper (laying out [activity]) until [condition] holds, for at most [timeoutMillis]. */
    fun settle(activity: Activity, timeoutMillis: Long = 3_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /**
     * Picks an 800x800 JPEG from the gallery on [activity] (whose avatar menu is showing) and crops it, as the user
     * would: the menu's "choose photo", without the photo permission the app's notice and the system's request (allowed),
     * the picker's answer, then the crop screen's.
     */
    fun pickAndCropPicture(activity: Activity) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as? PermissionDialog)?.run {
            permissionButton.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        val picked = File(activity.cacheDir, "picked.jpg")
        picked.outputStream().use { Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        PortalDevice.awaitOnMain { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        val cropped = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        picked.copyTo(File(cropped.path!!), overwrite = true)
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
    }

    /** The visible view under this one showing exactly [text], or null. */
    fun View.withText(text: String): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** The clickable view that holds the view showing [text] (a list row), or null. */
    fun View.rowWithText(text: String): View? {
        var view: View? = withText(text) ?: return null
        while (view != null && !view.isClickable) view = view.parent as? View
        return view
    }
}

/** Catches what the screen under test asks to be sent (the SendMessageRequests it posts), while the test runs. */
class SentRequests : ExternalResource() {
    val sent: MutableList<MessageRequests.SendMessageRequest> = Collections.synchronizedList(ArrayList())

    @Subscribe
    fun onEvent(request: MessageRequests.SendMessageRequest) {
        sent.add(request)
    }

    override fun before() = EventBus.getDefault().register(this)

    override fun after() = EventBus.getDefault().unregister(this)
}

/*
 * Shows a non-cancelable dialog that walks the user through a queue of permission keys one at a
 * time, with an icon, title and description for each, and then calls back. Launcher.show builds
 * and shows it. onCreate then wires three animated switchers with view factories picked by the
 * current PortalConfig profile, copies the keys into shownPermissions and renders the head of that
 * queue. Each button press drops the head and re-renders until one key remains; that press
 * dismisses the dialog, and the dismiss listener invokes callback. updateContent maps the head
 * key, per profile, to a drawable and two strings, with the app label from getAppName formatted
 * into the description.
 */
package ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageSwitcher
import android.widget.TextSwitcher
import androidx.appcompat.content.res.AppCompatResources
import com.cascade.secure.R
import config.PortalConfig

/**
 * permissions must hold at least one key, because onCreate calls updateContent, which reads
 * shownPermissions[0] and throws IndexOutOfBoundsException on an empty list. The dialog is built
 * with the InfoDialog style.
 */
class PermissionDialog(
    activityContext: Context,
    val permissions: ArrayList<String>,
    val callback: () -> Unit
) : Dialog(activityContext, R.style.InfoDialog) {

    /**
     * Because the companion is named, callers can write PermissionDialog.show(...) or
     * PermissionDialog.Launcher.show(...). The result is the Unit from Dialog.show, and onCreate
     * runs as part of that first show.
     */
    companion object Launcher {
        fun show(
            activityContext: Context,
            permissions: ArrayList<String>,
            callback: () -> Unit
        ) = PermissionDialog(activityContext, permissions, callback).show()
    }

    /**
     * Working queue whose head, index 0, is the permission on screen. onCreate fills it from
     * permissions, and the button shrinks it, but the button never takes it below one element.
     */
    private val shownPermissions = ArrayList<String>()
    /**
     * The three switchers share one Animation instance of each kind, so the icon, title and
     * description slide together: in over 250 ms and out over 150 ms. Both are loaded at
     * construction from the dialog's context.
     */
    private val inAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right).apply { duration = 250L }
    private val outAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left).apply { duration = 150L }

    private lateinit var permissionTitle: TextSwitcher
    private lateinit var permissionDescription: TextSwitcher
    private lateinit var permissionIcon: ImageSwitcher
    /**
     * This is public but lateinit, so reading it before onCreate has run, that is before the
     * dialog is first shown, throws UninitializedPropertyAccessException.
     */
    lateinit var permissionButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_permissions)
        // Back presses and outside touches cannot close the dialog, so in this class the button is
        // the way to reach dismiss and thus callback.
        setCancelable(false)

        window?.apply {
            // The transparent window background lets the layout's own shape show. The width
            // matches the screen and the height wraps the content.
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(MATCH_PARENT, WRAP_CONTENT)
        }

        permissionTitle = findViewById(R.id.permission_title)
        permissionDescription = findViewById(R.id.permission_description)
        permissionIcon = findViewById(R.id.permission_icon)
        permissionButton = findViewById(R.id.permission_button)

        // Each profile uses its own view factories for the switchers
        if (PortalConfig.getProfileName() == "ENVESTNET") {
            // Every branch sets a factory on each switcher before updateContent runs, because a
            // switcher needs its factory to create the views that setText and setImageDrawable
            // swap between. Only the factory classes differ across the three branches; the
            // animations are the same.
            permissionTitle.setFactory(TextSwitcherFactory(permissionTitle))
            permissionTitle.inAnimation = inAnimation
            permissionTitle.outAnimation = outAnimation

            permissionDescription.setFactory(EnvestnetDescriptionViewFactory(permissionDescription))
            permissionDescription.inAnimation = inAnimation
            permissionDescription.outAnimation = outAnimation

            permissionIcon.setFactory(EnvestnetIconViewFactory(permissionIcon))
            permissionIcon.inAnimation = inAnimation
            permissionIcon.outAnimation = outAnimation
        } else if (PortalConfig.getProfileName() == "WABASH") {
            permissionTitle.setFactory(WabashTitleViewFactory(permissionTitle))
            permissionTitle.inAnimation = inAnimation
            permissionTitle.outAnimation = outAnimation

            permissionDescription.setFactory(WabashDescriptionViewFactory(permissionDescription))
            permissionDescription.inAnimation = inAnimation
            permissionDescription.outAnimation = outAnimation

            permissionIcon.setFactory(ImageSwitcherFactory2(permissionIcon))
            permissionIcon.inAnimation = inAnimation
            permissionIcon.outAnimation = outAnimation
        } else {
            permissionTitle.setFactory(TitleTextFactory(permissionTitle))
            permissionTitle.inAnimation = inAnimation
            permissionTitle.outAnimation = outAnimation

            permissionDescription.setFactory(DescriptionTextFactory(permissionDescription))
            permissionDescription.inAnimation = inAnimation
            permissionDescription.outAnimation = outAnimation

            permissionIcon.setFactory(ImageSwitcherFactory(permissionIcon))
            permissionIcon.inAnimation = inAnimation
            permissionIcon.outAnimation = outAnimation
        }

        // Trace with [CAMERA, LOCATION]: the first press sees size 2, removes CAMERA and shows
        // LOCATION. The second press sees size 1, dismisses, and updateContent redraws LOCATION.
        permissionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: android.view.View) {
                // Removing by value drops the first equal element, which is the head itself, even
                // when the list repeats a key.
                if (shownPermissions.size > 1) shownPermissions.remove(shownPermissions[0])
                else dismiss()
                // This also runs after dismiss. The last key is still in the queue then, so the
                // index read does not fail.
                updateContent()
            }
        })
        // The label is chosen once from the starting count and is not changed later in this class:
        // more than one key gives next, and exactly one gives got_it.
        permissionButton.text = permissionButton.context.getString(if (permissions.size > 1) R.string.next else R.string.got_it)
        // Copies the keys so the button never mutates the caller's list. This must come before
        // updateContent, which reads index 0.
        shownPermissions.addAll(permissions)
        updateContent()
        // callback fires on each dismissal, including the one from the button's last press.
        setOnDismissListener(DialogInterface.OnDismissListener { callback.invoke() })
    }

    // Application label, or "Application" when the package info can't be resolved
    private fun Context.getAppName(): CharSequence {
        // Flags 0 asks for the plain ApplicationInfo of this app's own package. A
        // NameNotFoundException becomes null, so the fallback label applies.
        val applicationInfo: ApplicationInfo? = try {
            packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "Application"
    }

    /**
     * Each profile branch maps the same permission keys to the same title and description strings.
     * Only the drawables differ. The lookup uses the queue head, shownPermissions[0].
     */
    fun updateContent() {
        // Triple of icon resource, title and description for the first permission
        val permissionInfo = if (PortalConfig.getProfileName() == "ENVESTNET") {
            // This throws IndexOutOfBoundsException if the queue is empty; the click handler
            // always leaves at least one element.
            val permission = shownPermissions[0]
            val appName = context.getAppName()
            when (permission) {
                "STORAGE", "IMAGE_STORAGE", "VIDEO_STORAGE", "FILE_STORAGE", "GALLERY_STORAGE" -> {
                    Triple(R.drawable.ic_permission_storage_envestnet, context.getString(R.string.storage_access), context.getString(R.string.storage_access_desc).format(appName))
                }
                "AUDIO_STORAGE" -> {
                    Triple(R.drawable.audio_permission_icon_envestnet, context.getString(R.string.audio_access), context.getString(R.string.audio_access_desc).format(appName))
                }
                "CAMERA" -> {
                    Triple(R.drawable.ic_permission_camera_envestnet, context.getString(R.string.camera_access), context.getString(R.string.camera_access_desc).format(appName))
                }
                "MICROPHONE" -> {
                    // The microphone description gets appName as two format arguments, while every
                    // other key passes it once.
                    Triple(R.drawable.ic_permission_microphone_envestnet, context.getString(R.string.microphone_access), context.getString(R.string.microphone_access_desc).format(appName, appName))
                }
                "BLUETOOTH", "BLUETOOTH_CONNECT" -> {
                    Triple(R.drawable.ic_bluetooth_envestnet, context.getString(R.string.bluetooth_access), context.getString(R.string.bluetooth_access_desc).format(appName))
                }
                "TELEPHONE" -> {
                    Triple(R.drawable.ic_permission_telephone_envestnet, context.getString(R.string.telephone_access), context.getString(R.string.telephone_access_desc).format(appName))
                }
                "LOCATION" -> {
                    Triple(R.drawable.ic_permission_location_envestnet, context.getString(R.string.location_access), context.getString(R.string.location_access_desc).format(appName))
                }
                "ADDRESS_BOOK" -> {
                    Triple(R.drawable.ic_permission_addressbook_envestnet, context.getString(R.string.address_book_access), context.getString(R.string.address_book_access_desc).format(appName))
                }
                "READ_PHONE_STATE" -> {
                    Triple(R.drawable.ic_phone_state_access_envestnet, context.getString(R.string.read_phone_state_access), context.getString(R.string.read_phone_state_access_desc).format(appName))
                }
                else -> {
                    // Keys outside this list show the bg_light_grey drawable and the literal text
                    // "null" for title and description instead of throwing.
                    Triple(R.drawable.bg_light_grey, "null", "null")
                }
            }
        } else if (PortalConfig.getProfileName() == "WABASH") {
            val permission = shownPermissions[0]
            val appName = context.getAppName()
            when (permission) {
                "STORAGE", "IMAGE_STORAGE", "VIDEO_STORAGE", "FILE_STORAGE", "GALLERY_STORAGE" -> {
                    Triple(R.drawable.ic_permission_storage_wabash, context.getString(R.string.storage_access), context.getString(R.string.storage_access_desc).format(appName))
                }
                "AUDIO_STORAGE" -> {
                    Triple(R.drawable.audio_permission_icon_wabash, context.getString(R.string.audio_access), context.getString(R.string.audio_access_desc).format(appName))
                }
                "CAMERA" -> {
                    Triple(R.drawable.ic_permission_camera_wabash, context.getString(R.string.camera_access), context.getString(R.string.camera_access_desc).format(appName))
                }
                "MICROPHONE" -> {
                    Triple(R.drawable.ic_permission_microphone_wabash, context.getString(R.string.microphone_access), context.getString(R.string.microphone_access_desc).format(appName, appName))
                }
                "BLUETOOTH", "BLUETOOTH_CONNECT" -> {
                    Triple(R.drawable.ic_bluetooth_wabash, context.getString(R.string.bluetooth_access), context.getString(R.string.bluetooth_access_desc).format(appName))
                }
                "TELEPHONE" -> {
                    Triple(R.drawable.ic_permission_telephone_wabash, context.getString(R.string.telephone_access), context.getString(R.string.telephone_access_desc).format(appName))
                }
                "LOCATION" -> {
                    Triple(R.drawable.ic_permission_location_wabash, context.getString(R.string.location_access), context.getString(R.string.location_access_desc).format(appName))
                }
                "ADDRESS_BOOK" -> {
                    Triple(R.drawable.ic_permission_addressbook_wabash, context.getString(R.string.address_book_access), context.getString(R.string.address_book_access_desc).format(appName))
                }
                "READ_PHONE_STATE" -> {
                    Triple(R.drawable.ic_phone_state_access_wabash, context.getString(R.string.read_phone_state_access), context.getString(R.string.read_phone_state_access_desc).format(appName))
                }
                else -> {
                    Triple(R.drawable.bg_light_grey, "null", "null")
                }
            }
        } else {
            // This default branch serves any profile name other than the two checked above and
            // uses drawables without a profile suffix.
            val permission = shownPermissions[0]
            val appName = context.getAppName()
            when (permission) {
                "STORAGE", "IMAGE_STORAGE", "VIDEO_STORAGE", "FILE_STORAGE", "GALLERY_STORAGE" -> {
                    Triple(R.drawable.ic_permission_storage, context.getString(R.string.storage_access), context.getString(R.string.storage_access_desc).format(appName))
                }
                "AUDIO_STORAGE" -> {
                    Triple(R.drawable.audio_permission_icon, context.getString(R.string.audio_access), context.getString(R.string.audio_access_desc).format(appName))
                }
                "CAMERA" -> {
                    Triple(R.drawable.ic_permission_camera, context.getString(R.string.camera_access), context.getString(R.string.camera_access_desc).format(appName))
                }
                "MICROPHONE" -> {
                    Triple(R.drawable.ic_permission_microphone, context.getString(R.string.microphone_access), context.getString(R.string.microphone_access_desc).format(appName, appName))
                }
                "BLUETOOTH", "BLUETOOTH_CONNECT" -> {
                    // In this branch bluetooth uses ic_permission_bluetooth, whereas the two
                    // profile branches use an ic_bluetooth drawable.
                    Triple(R.drawable.ic_permission_bluetooth, context.getString(R.string.bluetooth_access), context.getString(R.string.bluetooth_access_desc).format(appName))
                }
                "TELEPHONE" -> {
                    Triple(R.drawable.ic_permission_telephone, context.getString(R.string.telephone_access), context.getString(R.string.telephone_access_desc).format(appName))
                }
                "LOCATION" -> {
                    Triple(R.drawable.ic_permission_location, context.getString(R.string.location_access), context.getString(R.string.location_access_desc).format(appName))
                }
                "ADDRESS_BOOK" -> {
                    Triple(R.drawable.ic_permission_addressbook, context.getString(R.string.address_book_access), context.getString(R.string.address_book_access_desc).format(appName))
                }
                "READ_PHONE_STATE" -> {
                    Triple(R.drawable.ic_phone_state_access, context.getString(R.string.read_phone_state_access), context.getString(R.string.read_phone_state_access_desc).format(appName))
                }
                else -> {
                    Triple(R.drawable.bg_light_grey, "null", "null")
                }
            }
        }
        // AppCompatResources.getDrawable lets vector drawables inflate on older API levels too.
        // Each set call on a switcher moves to its other child view and plays the shared in and
        // out animations.
        permissionIcon.setImageDrawable(AppCompatResources.getDrawable(context, permissionInfo.first))
        permissionTitle.setText(permissionInfo.second)
        permissionDescription.setText(permissionInfo.third)
    }
}

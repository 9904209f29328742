/*
 * Shows a dialog that cannot be cancelled and that steps the user through a queue of permission
 * type strings one at a time, then asks the system for the matching Android runtime permissions.
 * onCreate inflates the layout, picks view factories and slide animations by profile name, copies
 * the queue into pendingPermissions and shows the first entry through updatePermissionView. Each
 * button press in onClick moves the head of the caller's list into grantedPermissions and shows
 * the next entry. After the last one it hands the acknowledged list to the listener and dismisses.
 * The dismiss callback then maps every type captured at creation to platform permission names and
 * sends one request, with a request code chosen from the result.
 */
package ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.Button
import android.widget.ImageSwitcher
import android.widget.TextSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import app.ui.views.ContentViewFactory
import com.cascade.secure.R
import config.PortalConfig
import lockscreen.LockScreenPauseService
import permissions.PermissionService

/**
 * The dialog registers itself as the button's click listener and as its own dismiss listener, so
 * the whole flow runs through this class. The permissions list is the caller's own ArrayList and
 * is emptied in place as the user advances. It must hold at least one entry when the dialog is
 * created, because the first render reads index 0.
 */
class PermissionDialog2(
    val activity: Activity,
    val permissions: ArrayList<String>,
    val dialogAcknowledgedListener: ListCallback,
    val lockScreenPauseService: LockScreenPauseService,
    val permissionService: PermissionService
) : Dialog(activity, R.style.InfoDialog), View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * The four views are bound in onCreate after setContentView. Touching any of them before that
     * throws UninitializedPropertyAccessException, so updatePermissionView and onClick must only
     * run once the dialog has been created.
     */
    lateinit var permissionTitle: TextSwitcher
    lateinit var permissionDescription: TextSwitcher
    lateinit var permissionIcon: ImageSwitcher
    lateinit var permissionButton: Button

    /**
     * Snapshot of every type the dialog was created with, taken in onCreate before any clicks.
     * onDismiss reads this rather than permissions, which is empty by then.
     */
    val pendingPermissions = ArrayList<String>()
    /**
     * Types the user has pressed the button for, in the order shown; this is the list handed to
     * the listener. It is filled before any system request has been made, so it records
     * acknowledgement in the dialog only.
     */
    val grantedPermissions = ArrayList<String>()

    /**
     * Sets the content of the permission icon, title and description.
     */
    fun updatePermissionView() {
        // Always renders the head of the queue. onClick removes the acknowledged head before
        // calling here, so the next type appears. An empty list throws IndexOutOfBoundsException.
        val permission = permissions[0]
        val packageManager = context.packageManager

        // A lookup failure for the app's own package becomes null, so the label falls back instead
        // of the exception escaping.
        val applicationInfo = try {
            packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        //This is the default value if the above fails to pull the actual app label name
        val applicationLabel = applicationInfo?.let { packageManager.getApplicationLabel(it) } ?: "Application"

        // Each profile branch maps a type string to a Triple of drawable resource, title and
        // formatted description. The three branches use the same strings and differ only in the
        // drawables. Any profile name other than the two literals checked falls through to the
        // default icons. Example: "LOCATION" under the default profile yields
        // ic_permission_location, location_access, and location_access_desc formatted with the app
        // label.
        val pi = if (PortalConfig.getProfileName() == "ENVESTNET") {
            // The five storage type names share one icon and text, the three address book names
            // share another and the two Bluetooth names a third, while AUDIO_STORAGE has its own
            // case.
            when (permission) {
                "GALLERY_STORAGE",
                "STORAGE",
                "VIDEO_STORAGE",
                "IMAGE_STORAGE",
                "FILE_STORAGE" -> {
                    Triple(
                        R.drawable.ic_permission_storage_envestnet,
                        context.getString(R.string.storage_access),
                        context.getString(R.string.storage_access_desc).format(applicationLabel)
                    )
                }
                "READ_PHONE_STATE" -> {
                    Triple(
                        R.drawable.ic_phone_state_access_envestnet,
                        context.getString(R.string.read_phone_state_access),
                        context.getString(R.string.read_phone_state_access_desc).format(applicationLabel)
                    )
                }
                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" -> {
                    Triple(
                        R.drawable.ic_permission_addressbook_envestnet,
                        context.getString(R.string.address_book_access),
                        context.getString(R.string.address_book_access_desc).format(applicationLabel)
                    )
                }
                "LOCATION" -> {
                    Triple(
                        R.drawable.ic_permission_location_envestnet,
                        context.getString(R.string.location_access),
                        context.getString(R.string.location_access_desc).format(applicationLabel)
                    )
                }
                "TELEPHONE" -> {
                    Triple(
                        R.drawable.ic_permission_telephone_envestnet,
                        context.getString(R.string.telephone_access),
                        context.getString(R.string.telephone_access_desc).format(applicationLabel)
                    )
                }
                "BLUETOOTH_CONNECT", "BLUETOOTH" -> {
                    Triple(
                        R.drawable.ic_bluetooth_envestnet,
                        context.getString(R.string.bluetooth_access),
                        context.getString(R.string.bluetooth_access_desc).format(applicationLabel)
                    )
                }
                "NOTIFICATIONS" -> {
                    Triple(
                        R.drawable.ic_permission_notifications_envestnet,
                        context.getString(R.string.notifications_permission),
                        context.getString(R.string.notifications_permission_desc).format(applicationLabel)
                    )
                }
                "AUDIO_STORAGE" -> {
                    Triple(
                        R.drawable.audio_permission_icon_envestnet,
                        context.getString(R.string.audio_access),
                        context.getString(R.string.audio_access_desc).format(applicationLabel)
                    )
                }
                "CRITICAL_ALERTS" -> {
                    Triple(
                        R.drawable.critical_alert_envestnet,
                        context.getString(R.string.critical_alerts),
                        context.getString(R.string.critical_alerts_info_dialog_body).format(applicationLabel)
                    )
                }
                "MICROPHONE" -> {
                    // The label is passed as both the first and the second format argument of the
                    // microphone description.
                    Triple(
                        R.drawable.ic_permission_microphone_envestnet,
                        context.getString(R.string.microphone_access),
                        context.getString(R.string.microphone_access_desc).format(applicationLabel, applicationLabel)
                    )
                }
                "CAMERA" -> {
                    Triple(
                        R.drawable.ic_permission_camera_envestnet,
                        context.getString(R.string.camera_access),
                        context.getString(R.string.camera_access_desc).format(applicationLabel)
                    )
                }
                else -> {
                    // Any type not listed above gets a grey drawable and the literal text "null"
                    // for the title and description.
                    Triple(
                        R.drawable.bg_light_grey,
                        "null",
                        "null"
                    )
                }
            }
        } else if (PortalConfig.getProfileName() == "WABASH") {
            // Same mapping as the branch above, with the second profile's drawables.
            when (permission) {
                "GALLERY_STORAGE",
                "STORAGE",
                "VIDEO_STORAGE",
                "IMAGE_STORAGE",
                "FILE_STORAGE" -> {
                    Triple(
                        R.drawable.ic_permission_storage_wabash,
                        context.getString(R.string.storage_access),
                        context.getString(R.string.storage_access_desc).format(applicationLabel)
                    )
                }
                "READ_PHONE_STATE" -> {
                    Triple(
                        R.drawable.ic_phone_state_access_wabash,
                        context.getString(R.string.read_phone_state_access),
                        context.getString(R.string.read_phone_state_access_desc).format(applicationLabel)
                    )
                }
                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" -> {
                    Triple(
                        R.drawable.ic_permission_addressbook_wabash,
                        context.getString(R.string.address_book_access),
                        context.getString(R.string.address_book_access_desc).format(applicationLabel)
                    )
                }
                "LOCATION" -> {
                    Triple(
                        R.drawable.ic_permission_location_wabash,
                        context.getString(R.string.location_access),
                        context.getString(R.string.location_access_desc).format(applicationLabel)
                    )
                }
                "TELEPHONE" -> {
                    Triple(
                        R.drawable.ic_permission_telephone_wabash,
                        context.getString(R.string.telephone_access),
                        context.getString(R.string.telephone_access_desc).format(applicationLabel)
                    )
                }
                "BLUETOOTH_CONNECT", "BLUETOOTH" -> {
                    Triple(
                        R.drawable.ic_bluetooth_wabash,
                        context.getString(R.string.bluetooth_access),
                        context.getString(R.string.bluetooth_access_desc).format(applicationLabel)
                    )
                }
                "NOTIFICATIONS" -> {
                    Triple(
                        R.drawable.ic_permission_notifications_wabash,
                        context.getString(R.string.notifications_permission),
                        context.getString(R.string.notifications_permission_desc).format(applicationLabel)
                    )
                }
                "AUDIO_STORAGE" -> {
                    Triple(
                        R.drawable.audio_permission_icon_wabash,
                        context.getString(R.string.audio_access),
                        context.getString(R.string.audio_access_desc).format(applicationLabel)
                    )
                }
                "CRITICAL_ALERTS" -> {
                    Triple(
                        R.drawable.critical_alert_wabash,
                        context.getString(R.string.critical_alerts),
                        context.getString(R.string.critical_alerts_info_dialog_body).format(applicationLabel)
                    )
                }
                "MICROPHONE" -> {
                    Triple(
                        R.drawable.ic_permission_microphone_wabash,
                        context.getString(R.string.microphone_access),
                        context.getString(R.string.microphone_access_desc).format(applicationLabel, applicationLabel)
                    )
                }
                "CAMERA" -> {
                    Triple(
                        R.drawable.ic_permission_camera_wabash,
                        context.getString(R.string.camera_access),
                        context.getString(R.string.camera_access_desc).format(applicationLabel)
                    )
                }
                else -> {
                    // Unlisted types render with the same grey drawable and literal text as in the
                    // first profile's branch.
                    Triple(
                        R.drawable.bg_light_grey,
                        "null",
                        "null"
                    )
                }
            }
        } else {
            // Default branch for every other profile name, using the unsuffixed drawables.
            when (permission) {
                "GALLERY_STORAGE",
                "STORAGE",
                "VIDEO_STORAGE",
                "IMAGE_STORAGE",
                "FILE_STORAGE" -> {
                    Triple(
                        R.drawable.ic_permission_storage,
                        context.getString(R.string.storage_access),
                        context.getString(R.string.storage_access_desc).format(applicationLabel)
                    )
                }
                "READ_PHONE_STATE" -> {
                    Triple(
                        R.drawable.ic_phone_state_access,
                        context.getString(R.string.read_phone_state_access),
                        context.getString(R.string.read_phone_state_access_desc).format(applicationLabel)
                    )
                }
                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" -> {
                    Triple(
                        R.drawable.ic_permission_addressbook,
                        context.getString(R.string.address_book_access),
                        context.getString(R.string.address_book_access_desc).format(applicationLabel)
                    )
                }
                "LOCATION" -> {
                    Triple(
                        R.drawable.ic_permission_location,
                        context.getString(R.string.location_access),
                        context.getString(R.string.location_access_desc).format(applicationLabel)
                    )
                }
                "TELEPHONE" -> {
                    Triple(
                        R.drawable.ic_permission_telephone,
                        context.getString(R.string.telephone_access),
                        context.getString(R.string.telephone_access_desc).format(applicationLabel)
                    )
                }
                "BLUETOOTH_CONNECT", "BLUETOOTH" -> {
                    // Unlike the two profile branches, the default Bluetooth icon is
                    // ic_permission_bluetooth rather than an ic_bluetooth resource.
                    Triple(
                        R.drawable.ic_permission_bluetooth,
                        context.getString(R.string.bluetooth_access),
                        context.getString(R.string.bluetooth_access_desc).format(applicationLabel)
                    )
                }
                "NOTIFICATIONS" -> {
                    Triple(
                        R.drawable.ic_permission_notifications,
                        context.getString(R.string.notifications_permission),
                        context.getString(R.string.notifications_permission_desc).format(applicationLabel)
                    )
                }
                "AUDIO_STORAGE" -> {
                    Triple(
                        R.drawable.audio_permission_icon,
                        context.getString(R.string.audio_access),
                        context.getString(R.string.audio_access_desc).format(applicationLabel)
                    )
                }
                "CRITICAL_ALERTS" -> {
                    Triple(
                        R.drawable.critical_alert,
                        context.getString(R.string.critical_alerts),
                        context.getString(R.string.critical_alerts_info_dialog_body).format(applicationLabel)
                    )
                }
                "MICROPHONE" -> {
                    Triple(
                        R.drawable.ic_permission_microphone,
                        context.getString(R.string.microphone_access),
                        context.getString(R.string.microphone_access_desc).format(applicationLabel, applicationLabel)
                    )
                }
                "CAMERA" -> {
                    Triple(
                        R.drawable.ic_permission_camera,
                        context.getString(R.string.camera_access),
                        context.getString(R.string.camera_access_desc).format(applicationLabel)
                    )
                }
                else -> {
                    Triple(
                        R.drawable.bg_light_grey,
                        "null",
                        "null"
                    )
                }
            }
        }

        // Each switcher moves from its current child to the new content with the in and out
        // animations set in onCreate.
        permissionIcon.setImageDrawable(AppCompatResources.getDrawable(context, pi.first))
        // TextSwitcher.setText writes into its hidden child and then swaps children, so the
        // factories must already be installed; onCreate installs them before its first call here.
        permissionTitle.setText(pi.second)
        permissionDescription.setText(pi.third)
    }

    /**
     * Only the permission button is handled. A null view gives a null id and matches nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.permission_button -> {
                // Record the acknowledged permission and move on to the next one
                grantedPermissions.add(permissions.first())
                // Removing index 0 shrinks the caller's list, and the branches below read the new
                // size to decide what comes next.
                permissions.removeAt(0)

                // Worked case with [LOCATION, CAMERA, NOTIFICATIONS]. The first press leaves two,
                // so the button stays "next" and CAMERA is shown. The second press leaves one, so
                // the label becomes "got it" and NOTIFICATIONS is shown. The third leaves none, so
                // the listener gets all three and the dialog closes.
                if (permissions.size == 0) {
                    // The listener is called before dismiss, so it receives the acknowledged types
                    // before onDismiss sends the system request.
                    dialogAcknowledgedListener.deliver(grantedPermissions)
                    // Within this class this is the only dismiss call, and with
                    // setCancelable(false) it is how the flow ends and how onDismiss gets to run.
                    dismiss()
                } else if (permissions.size > 1) {
                    permissionButton.text = context.getString(R.string.next)
                    updatePermissionView()
                } else if (permissions.size == 1) {
                    // When exactly one type remains the button reads "got it", the same label
                    // onCreate uses for a list with one entry.
                    permissionButton.text = context.getString(R.string.got_it)
                    updatePermissionView()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the findViewById calls below, which resolve their view
        // types from the lateinit field declarations.
        setContentView(R.layout.dialog_permissions)
        // Back presses and outside touches cannot close the dialog, so the user has to press
        // through every type.
        setCancelable(false)

        permissionTitle = findViewById(R.id.permission_title)
        permissionDescription = findViewById(R.id.permission_description)
        permissionIcon = findViewById(R.id.permission_icon)
        permissionButton = findViewById(R.id.permission_button)

        // A transparent window background lets the layout's own background show. The width is
        // stretched to the screen and the height follows the content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Factories are picked by the same profile names as updatePermissionView. They must be
        // installed before its first call below, because each switcher builds its two children
        // from its factory.
        if (PortalConfig.getProfileName() == "ENVESTNET") {
            permissionTitle.setFactory(PartnerTitleFactory(this))
            permissionDescription.setFactory(PartnerDescriptionFactory(this))
            permissionIcon.setFactory(PartnerIconFactory(this))
        } else if (PortalConfig.getProfileName() == "WABASH") {
            permissionTitle.setFactory(ContentViewFactory(this, 1))
            permissionDescription.setFactory(AlternateDescriptionFactory(this))
            permissionIcon.setFactory(AlternateIconFactory(this))
        } else {
            permissionTitle.setFactory(DialogTitleFactory(this))
            permissionDescription.setFactory(DialogDescriptionFactory(this))
            permissionIcon.setFactory(DialogIconFactory(this))
        }

        // The loaded animations are then given explicit durations, which replace whatever duration
        // the resources declare: 250 ms in, 150 ms out.
        val inSlide = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right)
        val outSlide = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left)

        inSlide.duration = 250
        outSlide.duration = 150

        // Only the incoming slide gets the anticipate-overshoot interpolator, so new content pulls
        // back slightly and overshoots before settling. The outgoing slide keeps the interpolator
        // from its resource.
        inSlide.interpolator = AnticipateOvershootInterpolator()

        // One Animation instance is shared by all three switchers, so title, description and icon
        // slide in together with the same timing.
        permissionTitle.setInAnimation(inSlide)
        permissionDescription.setInAnimation(inSlide)
        permissionIcon.setInAnimation(inSlide)

        permissionTitle.setOutAnimation(outSlide)
        permissionDescription.setOutAnimation(outSlide)
        permissionIcon.setOutAnimation(outSlide)

        permissionButton.setOnClickListener(this)
        // The first label is chosen by queue length: "next" for two or more entries, "got it" for
        // one.
        permissionButton.text =
            if (permissions.size > 1) context.getString(R.string.next) else context.getString(R.string.got_it)
        // The copy is taken before any button press, since onClick empties permissions while
        // onDismiss still needs every type.
        pendingPermissions.addAll(permissions)

        setOnDismissListener(this)

        // Renders the first type; every view and factory it uses was set up above.
        updatePermissionView()
    }

    /**
     * Requests the Android permissions behind every permission type shown in the dialog.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        // Maps each type string to one or more platform permission names. This local list shadows
        // the constructor's permissions, which is empty by now. Duplicates are kept, so
        // ADDRESS_BOOK plus ADDRESS_BOOK_PHONE adds READ_CONTACTS twice.
        val permissions = ArrayList<String>()
        for (permission in pendingPermissions) {
            // CRITICAL_ALERTS and any other unlisted type add nothing, so a queue made only of
            // such types leads to no request at all.
            when (permission) {
                "ADDRESS_BOOK" -> {
                    permissions.add("android.permission.READ_CONTACTS")
                }
                "ADDRESS_BOOK_EMAIL" -> {
                    permissions.add("android.permission.READ_CONTACTS")
                }
                "ADDRESS_BOOK_PHONE" -> {
                    permissions.add("android.permission.READ_CONTACTS")
                }
                "LOCATION" -> {
                    permissions.add("android.permission.ACCESS_FINE_LOCATION")
                }
                "STORAGE" -> {
                    // On API 33 and up the split media read permissions are added, and below it
                    // the single external storage read. WRITE_EXTERNAL_STORAGE is added on every
                    // API level. Example on API 33: STORAGE adds READ_MEDIA_AUDIO,
                    // READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and WRITE_EXTERNAL_STORAGE, four
                    // entries.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions.add("android.permission.READ_MEDIA_AUDIO")
                        permissions.add("android.permission.READ_MEDIA_IMAGES")
                        permissions.add("android.permission.READ_MEDIA_VIDEO")
                    } else {
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
                "VIDEO_STORAGE" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions.add("android.permission.READ_MEDIA_VIDEO")
                    } else {
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
                "TELEPHONE" -> {
                    permissions.add("android.permission.CALL_PHONE")
                }
                "BLUETOOTH", "BLUETOOTH_CONNECT" -> {
                    // BLUETOOTH is always added, and BLUETOOTH_CONNECT only from API 31, so on
                    // those versions one Bluetooth type yields two names.
                    permissions.add("android.permission.BLUETOOTH")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permissions.add("android.permission.BLUETOOTH_CONNECT")
                    }
                }
                "NOTIFICATIONS" -> {
                    permissions.add("android.permission.POST_NOTIFICATIONS")
                }
                "GALLERY_STORAGE" -> {
                    // Gallery covers images and video only, while STORAGE and FILE_STORAGE also
                    // add audio on API 33 and up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions.add("android.permission.READ_MEDIA_IMAGES")
                        permissions.add("android.permission.READ_MEDIA_VIDEO")
                    } else {
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
                "FILE_STORAGE" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions.add("android.permission.READ_MEDIA_AUDIO")
                        permissions.add("android.permission.READ_MEDIA_IMAGES")
                        permissions.add("android.permission.READ_MEDIA_VIDEO")
                    } else {
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
                "IMAGE_STORAGE" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions.add("android.permission.READ_MEDIA_IMAGES")
                    } else {
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
                "AUDIO_STORAGE" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions.add("android.permission.READ_MEDIA_AUDIO")
                    } else {
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
                "READ_PHONE_STATE" -> {
                    permissions.add("android.permission.READ_PHONE_STATE")
                }
                "MICROPHONE" -> {
                    permissions.add("android.permission.RECORD_AUDIO")
                }
                "CAMERA" -> { permissions.add("android.permission.CAMERA") }
            }
        }

        // An empty list skips both the pause flag and the request.
        if (permissions.isNotEmpty()) {
            // Set before requestPermissions, so the flag is already true when the system prompt
            // appears.
            lockScreenPauseService.isPaused = true
            // The result arrives in the activity's onRequestPermissionsResult with the request
            // code chosen below.
            ActivityCompat.requestPermissions(
                activity,
                if (permissions.size == 1) {
                    // Both arms yield the full collected list as an array.
                    permissions.toTypedArray()
                } else {
                    permissions.toTypedArray()
                },
                if (permissions.size == 1) {
                    // A separate code is used only when exactly one name was collected:
                    // POST_NOTIFICATIONS gives 108, READ_CONTACTS 101, ACCESS_FINE_LOCATION 106,
                    // CAMERA 103, and any other single name 107. Example: a queue of just LOCATION
                    // sends 106, while LOCATION plus CAMERA sends 107.
                    when (permissions[0]) {
                        "android.permission.POST_NOTIFICATIONS" -> {
                            108
                        }
                        "android.permission.READ_CONTACTS" -> {
                            101
                        }
                        "android.permission.ACCESS_FINE_LOCATION" -> {
                            106
                        }
                        "android.permission.CAMERA" -> {
                            103
                        }
                        else -> 107
                    }
                } else {
                    // Two or more names, including a doubled READ_CONTACTS, always use 107.
                    107
                }
            )
        }
    }
}

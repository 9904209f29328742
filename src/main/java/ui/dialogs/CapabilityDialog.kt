/*
 * Shows a non-cancelable info dialog for one capability named by capabilityKey, with an icon, a
 * title and a description. onCreate inflates the layout. It then uses swapView to replace the
 * layout's title, description and icon views with new views themed for the profile that
 * PortalConfig reports. Next it picks a PermissionInfo for the key and profile, formats the app's
 * label into the description, and writes the result into the replacement views. The view fields
 * are reassigned during onCreate, so they hold the replacement views only after it has run, and
 * reading them before then throws because they are lateinit.
 */
package ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.internal.StabilityInferred
import app.misc.InviteClickListener
import com.cascade.secure.R
import config.PortalConfig
import model.PermissionInfo

/**
 * Dialog to show a specific capability
 */
@StabilityInferred(parameters = 0)
class CapabilityDialog(activityContext: Context, private val capabilityKey: String) :
    Dialog(activityContext, R.style.InfoDialog) {

    // Title of the dialog
    lateinit var capabilityTitle: TextView
    // Description of the dialog
    lateinit var capabilityDescription: TextView
    // Icon of the dialog
    lateinit var capabilityIcon: ImageView
    // OK button of the dialog
    lateinit var capabilityButton: Button

    /**
     * Order matters here. setContentView must run before the findViewById calls. The swaps must
     * finish before the icon and text are set at the end, or those values would land on views
     * already removed from the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_core_capabilities)
        // The back key and taps outside the dialog do not close it, so closing depends on code
        // rather than on those gestures.
        setCancelable(false)
        // The transparent window background lets the layout's own background show. The window
        // spans the full width and is only as tall as its content.
        window?.let {
            it.setBackgroundDrawableResource(android.R.color.transparent)
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // These lookups return the views inflated from the layout; each one is then handed to
        // swapView as the view to replace.
        capabilityTitle = findViewById(R.id.capability_title)
        capabilityDescription = findViewById(R.id.capability_description)
        capabilityIcon = findViewById(R.id.capability_icon) as ImageView
        capabilityButton = findViewById(R.id.capability_button)
        // Themed views are built for the profile and take the place of the layout's views
        if (PortalConfig.getProfileName() == "ENVESTNET") {
            // Each swap builds a fresh view whose look comes from a style applied as a theme
            // through ContextThemeWrapper, and the field then points at that new view. Any profile
            // other than ENVESTNET or WABASH gets the plain InfoDialog styles.
            capabilityTitle = swapView(capabilityTitle, TextView(ContextThemeWrapper(capabilityTitle.context, R.style.InfoDialogEnvestnet_Title)))
            capabilityDescription = swapView(capabilityDescription, TextView(ContextThemeWrapper(capabilityDescription.context, R.style.InfoDialogEnvestnet_Description)))
            capabilityIcon = swapView(capabilityIcon, ImageView(ContextThemeWrapper(capabilityIcon.context, R.style.InfoDialogEnvestnet_Icon)))
        } else if (PortalConfig.getProfileName() == "WABASH") {
            capabilityTitle = swapView(capabilityTitle, TextView(ContextThemeWrapper(capabilityTitle.context, R.style.InfoDialogWabash_Title)))
            capabilityDescription = swapView(capabilityDescription, TextView(ContextThemeWrapper(capabilityDescription.context, R.style.InfoDialogWabash_Description)))
            capabilityIcon = swapView(capabilityIcon, ImageView(ContextThemeWrapper(capabilityIcon.context, R.style.InfoDialogWabash_Icon)))
        } else {
            capabilityTitle = swapView(capabilityTitle, TextView(ContextThemeWrapper(capabilityTitle.context, R.style.InfoDialog_Title)))
            capabilityDescription = swapView(capabilityDescription, TextView(ContextThemeWrapper(capabilityDescription.context, R.style.InfoDialog_Description)))
            capabilityIcon = swapView(capabilityIcon, ImageView(ContextThemeWrapper(capabilityIcon.context, R.style.InfoDialog_Icon)))
        }

        // The value 2 is passed to InviteClickListener as given. The button's label is read from
        // the OK string resource using the button's own context.
        capabilityButton.setOnClickListener(InviteClickListener(this, 2))
        capabilityButton.text = capabilityButton.context.getString(R.string.OK)

        // Declared without a value and assigned exactly once in each of the three profile
        // branches, which the compiler checks for a val.
        val permissionInfo: PermissionInfo<Int, String, String>

        if (PortalConfig.getProfileName() == "ENVESTNET") {
            val packageManager: PackageManager = context.packageManager
            // Looks up the app's own package. If the lookup fails, the exception is caught and the
            // label falls back to the word Application.
            val applicationInfo: ApplicationInfo? =
                try {
                    packageManager.getApplicationInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }

            val applicationName =
                if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "Application"
            // Maps the key to an icon, a title and a description. For example, with the label
            // MyApp, a contacts description holding one %s shows MyApp in its place. The calls
            // case passes the label twice for a string with two placeholders. String.format throws
            // if a string has more placeholders than arguments. Any other key gets bg_light_grey
            // and the literal text "null" for both the title and the description.
            permissionInfo = when (capabilityKey) {
                "contacts" -> PermissionInfo(
                    R.drawable.ic_contacts_unavailable_envestnet,
                    context.getString(R.string.contacts_unavailable_title),
                    context.getString(R.string.contacts_unavailable_desc).format(applicationName)
                )

                "messages" -> PermissionInfo(
                    R.drawable.ic_messages_unavailable_envestnet,
                    context.getString(R.string.messages_unavailable_title),
                    context.getString(R.string.messages_unavailable_desc).format(applicationName)
                )

                "calls" -> PermissionInfo(
                    R.drawable.ic_calls_unavailable_envestnet,
                    context.getString(R.string.calls_unavailable_title),
                    context.getString(R.string.calls_unavailable_desc)
                        .format(applicationName, applicationName)
                )

                "broadcasts" -> PermissionInfo(
                    R.drawable.ic_broadcasts_unavailable_envestnet,
                    context.getString(R.string.broadcasts_unavailable_title),
                    context.getString(R.string.broadcasts_unavailable_desc).format(applicationName)
                )

                else -> PermissionInfo(R.drawable.bg_light_grey, "null", "null")
            }

        } else if (PortalConfig.getProfileName() == "WABASH") {

            // Same label lookup as the ENVESTNET branch; only the _wabash drawables differ in the
            // mapping below.
            val packageManager: PackageManager = context.packageManager
            val applicationInfo: ApplicationInfo? =
                try {
                    packageManager.getApplicationInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }

            val applicationName =
                if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "Application"

            permissionInfo = when (capabilityKey) {
                "contacts" -> PermissionInfo(
                    R.drawable.ic_contacts_unavailable_wabash,
                    context.getString(R.string.contacts_unavailable_title),
                    context.getString(R.string.contacts_unavailable_desc).format(applicationName)
                )

                "messages" -> PermissionInfo(
                    R.drawable.ic_messages_unavailable_wabash,
                    context.getString(R.string.messages_unavailable_title),
                    context.getString(R.string.messages_unavailable_desc).format(applicationName)
                )

                "calls" -> PermissionInfo(
                    R.drawable.ic_calls_unavailable_wabash,
                    context.getString(R.string.calls_unavailable_title),
                    context.getString(R.string.calls_unavailable_desc)
                        .format(applicationName, applicationName)
                )

                "broadcasts" -> PermissionInfo(
                    R.drawable.ic_broadcasts_unavailable_wabash,
                    context.getString(R.string.broadcasts_unavailable_title),
                    context.getString(R.string.broadcasts_unavailable_desc).format(applicationName)
                )

                else -> PermissionInfo(R.drawable.bg_light_grey, "null", "null")
            }
        } else {

            // Same lookup again for every remaining profile, mapped to the drawables without a
            // profile suffix.
            val packageManager: PackageManager = context.packageManager
            val applicationInfo: ApplicationInfo? =
                try {
                    packageManager.getApplicationInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }

            val applicationName =
                if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "Application"

            permissionInfo = when (capabilityKey) {
                "contacts" -> PermissionInfo(
                    R.drawable.ic_contacts_unavailable,
                    context.getString(R.string.contacts_unavailable_title),
                    context.getString(R.string.contacts_unavailable_desc).format(applicationName)
                )

                "messages" -> PermissionInfo(
                    R.drawable.ic_messages_unavailable,
                    context.getString(R.string.messages_unavailable_title),
                    context.getString(R.string.messages_unavailable_desc).format(applicationName)
                )

                "calls" -> PermissionInfo(
                    R.drawable.ic_calls_unavailable,
                    context.getString(R.string.calls_unavailable_title),
                    context.getString(R.string.calls_unavailable_desc)
                        .format(applicationName, applicationName)
                )

                "broadcasts" -> PermissionInfo(
                    R.drawable.ic_broadcasts_unavailable,
                    context.getString(R.string.broadcasts_unavailable_title),
                    context.getString(R.string.broadcasts_unavailable_desc).format(applicationName)
                )

                else -> PermissionInfo(R.drawable.bg_light_grey, "null", "null")
            }
        }

        // AppCompatResources resolves the chosen drawable id, including vector drawables on older
        // platform versions, and the result goes into the replacement icon view.
        capabilityIcon.setImageDrawable(
            AppCompatResources.getDrawable(context, permissionInfo.icon)
        )
        capabilityTitle.text = permissionInfo.title
        capabilityDescription.text = permissionInfo.description

        // Registered last, after the views are filled, and DialogDismissListener receives this
        // dialog.
        setOnDismissListener(DialogDismissListener(this))

    }

    // Puts the replacement at the old view's place in its parent, keeping its id and layout params.
    private fun <T : View> swapView(old: View, replacement: T): T {
        // The old view must already sit inside a ViewGroup; if it has no parent, this cast fails
        // with an exception.
        val parent = old.parent as ViewGroup
        val index = parent.indexOfChild(old)
        // Copying the id means later findViewById calls for that id find the replacement instead
        // of the removed view.
        replacement.id = old.id
        // Reusing the old layout params keeps the size and placement rules the layout gave the old
        // view.
        val params = old.layoutParams
        parent.removeViewAt(index)
        // Inserting at the same index keeps sibling order. For example, if the old view was child
        // 1 of 3, the replacement becomes child 1 and the other children keep their indices.
        parent.addView(replacement, index, params)
        return replacement
    }
}

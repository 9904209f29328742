/*
 * Warns about the system data saver restriction in a full-width, non-cancelable dialog built from
 * three switchers and two buttons. onCreate finds the views, installs the view factories and
 * shared slide animations, then fills in the title, a description formatted with the app name
 * twice, and a tinted icon. The whitelist button opens the system screen for ignoring background
 * data restrictions for this package and leaves the dialog open. The ok button is the only way to
 * dismiss it.
 */
package ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.Button
import android.widget.ImageSwitcher
import android.widget.TextSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.cascade.secure.R

class DataSaverDialog(private val activity: Activity) : Dialog(activity, R.style.InfoDialog),
    View.OnClickListener {
    private lateinit var titleSwitcher: TextSwitcher
    private lateinit var descriptionSwitcher: TextSwitcher
    private lateinit var iconSwitcher: ImageSwitcher
    private lateinit var whitelistButton: Button
    private lateinit var okButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_data_saver)
        setCancelable(false)
        // A transparent window background means only the layout's own background shows.
        // MATCH_PARENT width with WRAP_CONTENT height stretches the dialog across the screen.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        titleSwitcher = findViewById(androidx.media.R.id.title)
        descriptionSwitcher = findViewById(R.id.description)
        iconSwitcher = findViewById(androidx.media.R.id.icon)
        whitelistButton = findViewById(R.id.whitelist_button)
        okButton = findViewById(R.id.ok_button)

        // Factories must be set before any setText or setImageDrawable call, because a switcher
        // creates its child views through its factory.
        titleSwitcher.setFactory(DefaultTitleViewFactory(this))
        descriptionSwitcher.setFactory(DefaultDescriptionViewFactory(this))
        iconSwitcher.setFactory(DefaultIconViewFactory(this))

        val inAnim = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right)
        val outAnim = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left)
        // The same two Animation objects are shared by all three switchers, so any change here
        // affects every one of them: entry lasts 250 ms and exit lasts 150 ms.
        inAnim.duration = 250
        outAnim.duration = 150

        // Only the entry animation overshoots; the exit animation keeps the interpolator it was
        // loaded with.
        inAnim.interpolator = AnticipateOvershootInterpolator()

        titleSwitcher.inAnimation = inAnim
        descriptionSwitcher.inAnimation = inAnim
        iconSwitcher.inAnimation = inAnim

        titleSwitcher.outAnimation = outAnim
        descriptionSwitcher.outAnimation = outAnim
        iconSwitcher.outAnimation = outAnim

        whitelistButton.setOnClickListener(this)
        okButton.setOnClickListener(this)

        titleSwitcher.setText("Data Saver")
        descriptionSwitcher.setText(activity.getString(R.string.data_saver_warning,activity.getString(R.string.app_name),activity.getString(R.string.app_name)  ))
        val tint = AppCompatResources.getDrawable(activity, 2131231215)
        // A null drawable skips the icon and leaves the icon switcher empty.
        if (tint != null) {
            tint.setTint(ContextCompat.getColor(activity, R.color.accent))
            iconSwitcher.setImageDrawable(tint)
        }
        whitelistButton.setText("Whitelist")
        okButton.setText("Got It!")
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.whitelist_button -> {
                val intent = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
                // The package URI points the settings screen at this app.
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
            }


            // Any other view, or a null view, falls through the when with no action.
            R.id.ok_button -> dismiss()
        }
    }
}

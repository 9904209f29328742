/*
 * Info dialog announcing a newly added device, with its description filled in asynchronously.
 * onCreate inflates the layout and wires both buttons. It then launches a coroutine on appScope
 * that fetches the device list from DataService, picks another device's OS name and posts the
 * formatted text back on the UI thread. The positive button opens SettingsActivity with the
 * OPEN_DEVICES extra set to true; the negative one only dismisses.
 */
package ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.util.CoroutineUtils
import com.cascade.secure.R
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.activities.SettingsActivity
import coroutines.IoScope
import mpop.DataService
import services.DeviceService

class NewDeviceDialog(private val activity: Activity,
                      private val mPopRepository: DataService,
                      private val appScope: IoScope,
                      private val deviceService: DeviceService) : Dialog(activity, R.style.InfoDialog), View.OnClickListener, DialogInterface.OnDismissListener
{
    private lateinit var dialogDescription: TextView
    private lateinit var dialogButtonPositive: Button
    private lateinit var dialogButtonNegative: Button
    // Assigned by getDeviceName inside the coroutine; being lateinit, it can be read only after
    // that fetch returns.
    private lateinit var devices: List<MPopDevice>

    // Returns the displayOS of the last device in list order whose id differs from this device's
    // id. For [this, B, C] it gives C's, and with no other device it returns the initial empty
    // string.
    private suspend fun getDeviceName(): String?
    {
        devices = mPopRepository.getDevices()
        var result: String? = ""
        for (d in devices)
        {
            if (d.id != deviceService.getDeviceId())
                result = d.displayOS
        }
        return result
    }

    override fun onClick(v: View?)
    {
        when (v?.id)
        {
            R.id.new_device_positive_button ->
            {
                val intent = Intent(activity, SettingsActivity::class.java)
                intent.putExtra("OPEN_DEVICES", true)
                activity.startActivity(intent)
                dismiss()
            }
            R.id.new_device_negative_button ->
            {
                dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_device)
        this.setCancelable(true)

        // A transparent window background leaves the layout's own background as the only visible
        // one, and MATCH_PARENT width stretches the dialog across the screen.
        this.window?.setBackgroundDrawableResource(android.R.color.transparent);

        this.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val iconView: ImageView = findViewById(R.id.new_device_icon)
        val titleView: TextView = findViewById(R.id.new_device_title)
        dialogDescription = findViewById(R.id.new_device_description)
        dialogButtonPositive = findViewById(R.id.new_device_positive_button)
        dialogButtonNegative = findViewById(R.id.new_device_negative_button)

        dialogButtonPositive.setOnClickListener(this)
        dialogButtonNegative.setOnClickListener(this)

        setOnDismissListener(this)

        // The fetch runs off the main thread, and runOnUiThread is needed because views may only
        // be changed on the UI thread.
        CoroutineUtils.asyncWithStart(appScope) {
             val deviceName = getDeviceName()
             activity.runOnUiThread {
                 dialogDescription.text = String.format(context.getString(R.string.mpop_new_device_added_dialog_body), deviceName)
             }
        }
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        dismiss()
    }
}

/*
 * Shows a fixed suspended-account screen. Its only action is the contact-support button, which is
 * handed to SuspendedClickListener along with this activity.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.widget.Button
import app.conversation.listeners.SuspendedClickListener
import com.cascade.secure.R

class ClientSuspendedActivity : BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_client_suspended)

        val contactSupportButton = findViewById<Button>(R.id.contact_support_button)
        contactSupportButton.setOnClickListener(SuspendedClickListener(this))
    }

    /**
     * The connection and permission callbacks are left empty, so nothing on this screen reacts to
     * network changes or permission results.
     */
    override fun onConnectionEstablished() {
    }

    override fun onConnectionLost() {
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}

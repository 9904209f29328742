/*
 * Shows a forced-upgrade screen that cannot be dismissed with back. It displays the current and
 * minimum versions from the intent extras, and its upgrade button goes to ActionClickListener with
 * the fixed value 2.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.conversation.listeners.ActionClickListener
import com.cascade.secure.R

class ForcedUpgradeActivity : BaseActivity() {

    public override fun onBackPressed() {
        // Back presses are ignored on this screen.
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forced_upgrade)

        val currentVersionText = findViewById<TextView>(R.id.currentVersionText)
        val minVersionText = findViewById<TextView>(R.id.minVersionText)

        // If the extras are absent, ?. yields null and the label reads "null". If only the key is
        // missing, the default "" gives an empty version.
        currentVersionText.text = "Current Version: ${intent.extras?.getString("EXTRA_CURRENT_VERSION", "")}"
        minVersionText.text = "Minimum Version: ${intent.extras?.getString("EXTRA_LATEST_VERSION", "")}"

        val upgradeNowButton = findViewById<Button>(R.id.upgradeNowButton)
        upgradeNowButton.setOnClickListener(ActionClickListener(this, 2))
    }

    /**
     * The empty connection and permission overrides mean this screen ignores both kinds of event.
     */
    override fun onConnectionEstablished() {
    }

    override fun onConnectionLost() {
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}

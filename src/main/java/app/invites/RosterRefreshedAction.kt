/*
 * Shows a short "Roster Refreshed" toast over the settings fragment's activity each time it is
 * invoked.
 */
package app.invites

import android.widget.Toast

class RosterRefreshedAction(private val fragment: SettingsFragment) : (() -> Unit) {
    override fun invoke() {
        Toast.makeText(fragment.activity, "Roster Refreshed", Toast.LENGTH_SHORT).show()
    }
}

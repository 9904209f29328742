/*
 * Builds ForcedUpgradeActivity with the current version, latest version and URL extras. It checks
 * the two version labels, checks that back does not finish the screen, and checks that the upgrade
 * button starts an ACTION_VIEW intent for the URL.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.TestSaltIMApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The forced upgrade screen shows both versions, can't be backed out of, and opens the store link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ForcedUpgradeActivityTest {

    @Test
    fun upgradeNowOpensTheStoreLink() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ForcedUpgradeActivity::class.java)
            .putExtra("EXTRA_CURRENT_VERSION", "11.32.0")
            .putExtra("EXTRA_LATEST_VERSION", "12.0.0")
            .putExtra("EXTRA_URL", "https://store.example/app")
        val activity = Robolectric.buildActivity(ForcedUpgradeActivity::class.java, intent).setup().get()

        // Each label puts its own prefix before the version taken from the matching extra.
        assertEquals("Current Version: 11.32.0", activity.findViewById<TextView>(R.id.currentVersionText).text.toString())
        assertEquals("Minimum Version: 12.0.0", activity.findViewById<TextView>(R.id.minVersionText).text.toString())
        // The back press is made directly on the activity; the screen must still not be finishing
        // afterwards.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.upgradeNowButton).performClick()
        // The intent is recorded on the activity's shadow and not resolved, so no store app is
        // needed.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The URL must reach the intent's data unchanged.
        assertEquals("https://store.example/app", store.dataString)
    }
}

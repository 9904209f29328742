package ui.profile

import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The profile section shows the account, and a picture chosen and cropped there becomes the user's avatar (on a
 * fresh install, after the photo permission is asked for and allowed).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ProfileFragmentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun aChosenAndCroppedPictureBecomesTheAvatar() {
        PortalDevice.signIn("111111")
        val avatar = File("target/servers/avatars/alice.jpg").apply { delete() }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.alias_section).performClick()
        PortalDevice.awaitOnMain { settings.findViewById<View>(R.id.account_state) != null }
        assertEquals("alice", settings.findViewById<TextView>(R.id.account_state).text.toString())
        val profileAvatar = settings.supportFragmentManager.fragments.last().requireView().findViewById<AvatarViewGroup>(R.id.avatar)
        assertEquals("A", profileAvatar.binding.initials.text.toString())

        settings.findViewById<View>(R.id.edit_avatar).performClick()
        ScreenHelpers.pickAndCropPicture(settings)
        PortalDevice.awaitOnMain { SettingsStore.getString("my_avatar", null) != null }

        assertTrue(avatar.length() > 0)
        // The new picture shows on the profile, and on the settings screen when it opens again.
        PortalDevice.awaitOnMain { profileAvatar.binding.image.visibility == View.VISIBLE }
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, reopened.findViewById<AvatarViewGroup>(R.id.avatar).binding.image.visibility)
    }
}

/*
 * Sets contacts on one AvatarViewGroup and reads its binding to see which child shows. A contact
 * with a picture shows the image; otherwise initials show, taken from the name or, with no name,
 * from the jid.
 */
package com.fenvotor.saltim.ui.custom

import android.view.View
import org.robolectric.RuntimeEnvironment
import com.fenvotor.saltim.db.Contact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AvatarViewGroupTest {

    /**
     * JUnit makes a fresh instance of the class for each test method, so every test gets a new
     * view.
     */
    private val avatar = AvatarViewGroup(RuntimeEnvironment.getApplication())

    @Test
    fun contactWithoutPictureShowsInitialsOfName() {
        avatar.setContact(Contact().apply { name = "ann marie lee"; jid = "ann@localhost" })

        // From "ann marie lee" only the first letters of the first two words are kept,
        // upper-cased: A and M.
        assertEquals("AM", avatar.binding.initials.text.toString())
        assertEquals(View.VISIBLE, avatar.binding.initials.visibility)
        assertEquals(View.GONE, avatar.binding.image.visibility)
    }

    @Test
    fun contactWithPictureShowsPictureInsteadOfInitials() {
        avatar.setContact(Contact().apply { name = "bob"; image = "https://localhost:8443/avatar/bob.png" })

        assertEquals(View.VISIBLE, avatar.binding.image.visibility)
        assertEquals(View.GONE, avatar.binding.initials.visibility)
    }

    @Test
    fun unnamedContactFallsBackToJid() {
        avatar.setContact(Contact().apply { jid = "carol@localhost" })

        assertEquals("C", avatar.binding.initials.text.toString())
    }
}

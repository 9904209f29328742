/*
 * Unit-tests TextFormatter.stripLocation: a trailing maps-link line is removed together with its
 * newline, and any other link is left exactly as it was.
 */
package app.text

import org.junit.Assert.assertEquals
import org.junit.Test

class TextFormatterTest {

    @Test
    fun stripLocationDropsTheMapLinkButKeepsTheText() {
        assertEquals(
            "Meet here",
            TextFormatter.stripLocation("Meet here\nhttps://maps.google.com/maps?q=52.52,-13.405&z=15"),
        )
    }

    @Test
    fun stripLocationLeavesOtherLinks() {
        val body = "see https://localhost/docs?q=1"
        assertEquals(body, TextFormatter.stripLocation(body))
    }
}

/*
 * Runnable that switches on an integer kind to act on an untyped target: kind 0 reloads a
 * favourites fragment's contacts and refreshes it, and any other kind releases a renderer.
 */
package app.invites

import com.fenvotor.saltim.db.Contact
import org.webrtc.EglRenderer

class DispatchRunnable : Runnable {

    /**
     * The runtime type of v must match kind, or run throws ClassCastException.
     */
    constructor(v: Any?, i: Int) {
        this.v = v
        kind = i
    }

    override fun run() {
        // Kind 0 reloads the favourites of a FavouritesFragment; any other kind targets an EglRenderer
        @Suppress("IMPLICIT_CAST_TO_ANY", "IMPLICIT_CAST_TO_ANY", "IMPLICIT_CAST_TO_ANY")
        when (kind) {
            0 -> {
                val fragment = v as FavouritesFragment
                fragment.contacts =
                    fragment.contactRepository
                        .getFavourites() as ArrayList<Contact>
                // Runs after contacts is replaced, so refresh posts the reloaded list.
                fragment.refresh()
            }
            else -> (v as EglRenderer).release()
        }
    }

    private val v: Any?
    private val kind: Int
}

package app.circles

import com.fenvotor.saltim.db.Contact

/** A parent row of the circles list: a circle, whose contacts are its child rows. */
interface ParentCircle {
    /** The circle's name, the title of its row. */
    val name: String?

    val childList: List<Contact>

    /** Whether the circle starts expanded (its contacts shown). */
    fun isExpanded(): Boolean
}

package groups

import app.circles.ParentCircle
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact

/** A roster circle and the contacts shown under it, collapsed at first unless [expanded]. */
open class CircleGroup(val circle: Circle, override val childList: List<Contact>, private val expanded: Boolean) : ParentCircle {
    override val name: String? get() = circle.name

    override fun isExpanded(): Boolean = expanded
}

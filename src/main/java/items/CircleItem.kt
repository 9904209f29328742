package items

import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import groups.CircleGroup

/** A circle of the circles list with its contacts; [expandedFlag] 0 (the default) starts it collapsed. */
class CircleItem(circle: Circle, contacts: List<Contact>, expandedFlag: Int = 0) : CircleGroup(circle, contacts, expandedFlag != 0)

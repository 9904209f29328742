/*
 * Orders contacts by friendly name, using the jid when the name is null or empty. For example, an
 * empty name with jid "b@x" against "Anna" compares "b@x" with "Anna".
 */
package app.ui.callbacks

import app.collections.ComparisonHelper
import com.fenvotor.saltim.db.Contact

class ParticipantNameComparator : Comparator<Contact> {

    override fun compare(lhs: Contact, rhs: Contact): Int {

        var lName = lhs.friendlyName
        var rName = rhs.friendlyName

        lName = if (lName.isNullOrEmpty()) {
            lhs.jid
        } else {
            lName
        }

        rName = if (rName.isNullOrEmpty()) {
            rhs.jid
        } else {
            rName
        }

        return ComparisonHelper.compareValues(lName, rName)
    }


}

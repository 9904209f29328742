package app.broadcast

import com.fenvotor.saltim.db.Group2
import repositories.GroupRepository

/**
 * A screen whose participant rows open a group: where the group of a tapped row is looked up, and who
 * is told which group it is (ParticipantClickListener).
 */
interface ParticipantOwner {
    val groupLookup: GroupRepository
    val callbacks: Callbacks

    interface Callbacks {
        fun onGroupSelected(group: Group2?)
    }
}

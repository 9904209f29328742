/*
 * On a click, resolves the stored JID to a group through the owner and reports it through
 * onGroupSelected.
 */
package app.broadcast

import android.view.View

class ParticipantClickListener(private val owner: ParticipantOwner, private val jid: String): View.OnClickListener {
    override fun onClick(v: View?) {
        val group = owner.groupLookup.getGroup(jid)
        owner.callbacks.onGroupSelected(group)
    }
}

package calls.events.actions

import com.fenvotor.saltim.db.BroadcastMessage

/**
 * Events about broadcast posts.
 */
class BroadcastEvents {

    /** The read or delivery state of [broadcastMessage] was stored after the portal took it. */
    class StateChanged(val broadcastMessage: BroadcastMessage)
}

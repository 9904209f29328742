package calls.events.actions

import android.util.Pair

/**
 * Asks the conference manager to create a conference with [members] (name, jid pairs), or to join
 * an existing room that already has exactly these members.
 */
class ConferenceCreateRequest(
    val members: ArrayList<Pair<String, String>>
)

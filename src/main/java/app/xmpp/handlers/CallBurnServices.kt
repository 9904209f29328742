/*
 * Groups an event bus, preferences, a call-record repository and a contact repository as public
 * read-only properties, with no logic.
 */
package app.xmpp.handlers

import calls.events.CallEventBus
import repositories.CallRecordRepository
import repositories.ContactRepository
import preferences.PreferenceService

class CallBurnServices(
    val callEventBus: CallEventBus,
    val preferenceService: PreferenceService,
    val pendingMessageStore: CallRecordRepository,
    val rosterService: ContactRepository
)

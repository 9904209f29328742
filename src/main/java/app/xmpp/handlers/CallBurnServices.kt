package app.xmpp.handlers

import calls.events.CallEventBus
import documents.CallRecordRepository
import documents.ContactRepository
import preferences.PreferenceService

class CallBurnServices(
    val callEventBus: CallEventBus,
    val preferenceService: PreferenceService,
    val pendingMessageStore: CallRecordRepository,
    val rosterService: ContactRepository
)

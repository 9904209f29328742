/*
 * Bundles the scope, event bus, preferences, velvator sender and repositories that incoming-error
 * handling needs, so that handling reaches them all through one reference.
 */
package app.xmpp.handlers

import app.attachments2.MessageRepository
import app.velvator.OutgoingVelvatorHandler
import calls.events.actions.EventBusPoster
import coroutines.MainScope
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import preferences.PreferenceService
import repositories.ContactRepository

/**
 * The fields are public vals with no logic of their own; IncomingErrorProcessCoroutine reads them
 * through its owner property.
 */
class IncomingErrorHandlerDeps(
    val appIOScope: MainScope,
    val eventBusService: EventBusPoster,
    val preferenceService: PreferenceService,
    val outgoingVelvatorHandler : OutgoingVelvatorHandler,
    val contactRepository: ContactRepository,
    val messageRepository: MessageRepository,
    val sessionRepository: OlmSessionRecordRepository
) {}

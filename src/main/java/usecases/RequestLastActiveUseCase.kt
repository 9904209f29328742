package usecases

import coroutines.IoScope
import kotlinx.coroutines.launch
import lastactive.LastActiveRepository

/**
 * Asks the portal when a contact was last active; the answer is posted as a LastActiveEvent.
 */
class RequestLastActiveUseCase(
    private val lastActiveRepository: LastActiveRepository,
    private val scope: IoScope
) {
    operator fun invoke(jid: String) {
        scope.launch { lastActiveRepository.requestLastActive(jid) }
    }
}

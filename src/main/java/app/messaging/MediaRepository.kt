package app.messaging

import javax.inject.Inject

/**
 * Repository of the media (attachments) of conversations. Its users only have it injected so far and call no members of it.
 */
class MediaRepository @Inject constructor()

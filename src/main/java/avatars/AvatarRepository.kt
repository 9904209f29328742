package avatars

import javax.inject.Inject

/**
 * Repository of avatars of this user and contacts. Its users only have it injected so far and call no members of it.
 */
class AvatarRepository @Inject constructor()

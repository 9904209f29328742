package mpop

import javax.inject.Inject

/**
 * Repository of this user's other (MPoP) devices. Its users only have it injected so far and call no members of it.
 */
class DeviceRepository @Inject constructor()

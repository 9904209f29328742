/*
 * Bundles a PeerConnectionHelper and a PeerHandlerService together as two read-only properties.
 */
package peer

import app.call.PeerHandlerService
import je.PeerConnectionHelper

class PeerConnectionHolder(val peerConnectionHelper: PeerConnectionHelper, val service: PeerHandlerService)

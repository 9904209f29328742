package com.fenvotor.saltim.calls.model

/**
 * The states of a call. The first group is the signalling state of a one-to-one call
 * (PeerConnectionHelper.CallInfo.status); the second group is the status shown on the call screens, posted in
 * CallStateChangedEvent as the CALL_STATUS_* strings CallActivity and CallStatusUIReceiver compare with.
 */
object CallStatus {

    // Signalling state of a one-to-one call
    /** Outgoing: INITIATE sent, no answer from the callee's device yet. */
    const val SENT_INITIATE = "SENT_INITIATE"
    /** Outgoing: the callee's device acknowledged the INITIATE and is ringing. */
    const val RECEIVED_INITIATE_ACK = "RECEIVED_INITIATE_ACK"
    /** Incoming: INITIATE received and acknowledged, ringing here. */
    const val RECEIVED_INITIATE = "RECEIVED_INITIATE"
    /** Answered (ACCEPT sent or received); the offer and answer are being exchanged. */
    const val ACCEPTED = "ACCEPTED"
    /** Media connected (ICE connected). */
    const val IN_PROGRESS = "IN_PROGRESS"
    /** Ended: hung up, rejected, busy, timed out or failed. */
    const val ENDED = "ENDED"

    // Status shown on the call screens
    const val CONTACTING = "CALL_STATUS_CONTACTING"
    const val RINGING = "CALL_STATUS_RINGING"
    const val INCOMING = "CALL_STATUS_INCOMING"
    const val ONGOING = "CALL_STATUS_ONGOING"
    const val RECONNECTING = "CALL_STATUS_RECONNECTING"
    const val RECONNECTED = "CALL_STATUS_RECONNECTED"
    const val YOU_HELD = "CALL_STATUS_YOU_HELD"
    const val CONTACT_HELD = "CALL_STATUS_CONTACT_HELD"
    const val CONTACT_TERMINATED = "CALL_STATUS_CONTACT_TERMINATED"
    const val YOU_TERMINATED = "CALL_STATUS_YOU_TERMINATED"
    const val CONTACT_REJECTED = "CALL_STATUS_CONTACT_REJECTED"
    const val YOU_REJECTED = "CALL_STATUS_YOU_REJECTED"
    const val CONTACT_BUSY = "CALL_STATUS_CONTACT_BUSY"
    const val CONNECTION_DOWN = "CALL_STATUS_CONNECTION_DOWN"
    const val RUNGOUT = "CALL_STATUS_RUNGOUT"
}

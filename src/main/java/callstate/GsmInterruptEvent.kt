package callstate

/**
 * Posted when a phone call interrupts the conference. Carries no data.
 */
class GsmInterruptEvent

package broker

/**
 * Posted after re-homing, once the broker configuration was fetched again. Carries no data.
 */
class BrokerResetEvent

package calls.events.actions

/**
 * Carries no data. BaseActivity re-applies the screen security.
 */
class IxrolixEvent

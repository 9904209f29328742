package state

/** The state an action is dispatched in. */
interface ActionState

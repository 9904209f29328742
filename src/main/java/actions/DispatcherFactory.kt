package actions

import state.ActionState

/** Makes an [ActionDispatcher] for a target and a state. */
interface DispatcherFactory {
    fun create(target: ActionTarget, state: ActionState): ActionDispatcher
}

/*
 * Hands one action state to a target: a drawable state only triggers onDrawable, while an
 * executable state is executed before onExecuted is called.
 */
package actions

import state.ActionState
import state.DrawableState
import state.ExecutableState

class ActionDispatcher(
    val dispatch: ActionTarget,
    val state: ActionState
) {

    fun dispatch() {
        state.let {
            if (it is DrawableState) {
                val drawable = it.drawable
                dispatch.onDrawable()
            } else if (it is ExecutableState) {
                it.execute()
                dispatch.onExecuted()
            }
        }
    }

    class Factory : DispatcherFactory {
        override fun create(target: ActionTarget, state: ActionState) = ActionDispatcher(target, state)

        /**
         * Every Factory instance equals every other one, and hashCode comes from the class alone
         * to stay consistent with that.
         */
        override fun equals(other: Any?) = other is Factory

        override fun hashCode(): Int {
            return Factory::class.java.hashCode()
        }
    }
}

package state

/** An action that runs something before its target is told. */
interface ExecutableState : ActionState {
    fun execute()
}

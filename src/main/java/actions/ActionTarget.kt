package actions

/** Told by [ActionDispatcher] what its state did: drew, or ran. */
interface ActionTarget {
    fun onDrawable()
    fun onExecuted()
}

/*
 * A shared function that returns null for any argument.
 */
package app.conversation.listeners

object NullReturningFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

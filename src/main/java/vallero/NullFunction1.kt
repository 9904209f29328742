/*
 * Single shared function object that ignores its argument and returns null.
 */
package vallero

object NullFunction1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

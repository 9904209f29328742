/*
 * Adapts a one-argument boolean function into a java.util.function Predicate.
 */
package app.broadcast

import java.util.function.Predicate

class FunctionPredicate<T>(private val predicate: (T) -> Boolean) : Predicate<T> {
    override fun test(o: T): Boolean = predicate.invoke(o)
}

/*
 * Adapts a two-argument function into a Comparator by forwarding each compare call.
 */
package app.broadcast

import java.util.Comparator

class FunctionComparator<T>(private val function: (T, T) -> Int) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = function.invoke(o1, o2)
}

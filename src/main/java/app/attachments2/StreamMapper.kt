/*
 * Adapts a Kotlin lambda that returns a Stream to java.util.function.Function, and calls it
 * unchanged.
 */
package app.attachments2

import java.util.function.Function
import java.util.stream.Stream

class StreamMapper<T, R>(private val mapper: (T) -> Stream<R>) : Function<T, Stream<R>> {
    override fun apply(t: T): Stream<R> {
        return mapper(t)
    }
}

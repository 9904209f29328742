@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package app.collections

import com.google.gson.internal.ObjectConstructor as x_2
import java.util.Collections
import java.util.TreeMap
import kotlin.collections.builders.SetBuilder as g_2

class CollectionUtils() : x_2<Any> {

    override fun construct(): Any {
        // Each call returns a new TreeMap, so keys are kept in natural order and must be mutually
        // comparable, or inserting them throws ClassCastException.
        return TreeMap<Any, Any>()
    }

    companion object {

        /**
         * Makes the builder's backing map read-only and returns the builder,
         * or the shared empty instance when it holds no elements.
         */
        @JvmStatic
        fun g_2<*>.build(): Set<*> {
            // SetBuilder's own build(): the backing map becomes read-only, and an empty builder is
            // replaced by the shared empty instance instead of being returned.
            return build()
        }

        /**
         * Returns a set containing the specified object [element].
         *
         * The returned set is serializable (JVM).
         */
        @JvmStatic
        fun <T> singleton(element: T): Set<T> = Collections.singleton(element)

        @JvmStatic
        fun setOf(vararg elements: Any?): Set<Any?> {

            // A call with zero arguments never reaches toSet; it gets emptySet() instead.
            return if (elements.size > 0) elements.toSet()

            else emptySet()
        }
    }


}

package app.collections

import app.collections.x_2
import java.util.Collections
import java.util.TreeMap
import jf.h0_2
import jf.n_2
import app.util.collections.g_2

class CollectionUtils() : x_2 {

    override fun a(): Any {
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
        fun g_2.build(): g_2 {

            val backing = c
            backing.b()
            backing.z = true
            // The size check runs only after the backing steps, so an empty builder still gets
            // them; it is then replaced by g_2.o instead of being returned.
            return if (size > 0) this else g_2.o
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

            // A call with zero arguments never reaches n_2.d0; it gets h0_2.c instead.
            return if (elements.size > 0) n_2.d0(elements)

            else h0_2.c
        }
    }


}

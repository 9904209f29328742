/*
 * Abstract entry set whose contains and remove cast this to d_2 and delegate to its c property.
 */
package kf

import jf.h_2

abstract class a_2<E : Map.Entry<K, V>, K, V> : h_2<E>() {

    final override fun contains(element: E): Boolean {
        return (this as d_2<K, V>).c.d(element)
    }

    final override fun remove(element: E): Boolean {
        val backing = (this as d_2<K, V>).c

        backing.b()
        val index = backing.f(element.key)
        // The entry is removed only when its key is found and the value stored at that index
        // equals the entry's value.
        return if (index >= 0 && backing.o!![index] == element.value) {
            backing.j(index)
            true
        } else false
    }
}

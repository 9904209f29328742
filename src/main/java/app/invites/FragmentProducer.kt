/*
 * Returns the same wrapped fragment on every call, as a function object.
 */
package app.invites

import androidx.fragment.app.Fragment

class FragmentProducer(private val fragment: Fragment) : (() -> Fragment) {
    override fun invoke() = fragment
}

/*
 * Gives the fragment from the wrapped producer as its ViewModelStoreOwner, which every AndroidX
 * Fragment is.
 */
package app.invites

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(private val producer: FragmentProducer) :
        (() -> ViewModelStoreOwner) {
    override fun invoke(): ViewModelStoreOwner {
        return producer() as ViewModelStoreOwner
    }
}

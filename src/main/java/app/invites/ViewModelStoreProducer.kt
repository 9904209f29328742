/*
 * Returns the view model store of the lazily resolved owner, resolving that owner on the first
 * call.
 */
package app.invites

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProducer(private val owner: Lazy<ViewModelStoreOwner>) :
        (() -> ViewModelStore) {
    override fun invoke() = owner.value.viewModelStore
}

/*
 * Supplies creation extras from a lazily resolved owner: the owner's default extras when it
 * provides them, and CreationExtras.Empty otherwise.
 */
package app.invites

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(private val owner: Lazy<ViewModelStoreOwner>) : (() -> CreationExtras) {
    override fun invoke(): CreationExtras {
        // Reading value resolves the lazy owner on the first call.
        val o = owner.value
        return if (o is HasDefaultViewModelProviderFactory)
                o.defaultViewModelCreationExtras
        else CreationExtras.Empty
    }
}

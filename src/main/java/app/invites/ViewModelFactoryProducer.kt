/*
 * Picks the view model factory. The owner's default factory is used when the owner provides one,
 * and the fragment's own default factory is the fallback.
 */
package app.invites

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelFactoryProducer(
        private val fragment: Fragment,
        private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // Reading value resolves the lazy owner on the first call.
        val o = owner.value
        if (o is HasDefaultViewModelProviderFactory) {
            // The branch returns at once, so the fragment's factory is reached only when the owner
            // has no default factory.
            o.defaultViewModelProviderFactory.let {
                return it
            }
        }

        return fragment.defaultViewModelProviderFactory
    }
}

/*
 * A callable that, when invoked, shows an authentication-failure toast and then finishes the
 * fragment's host activity.
 */
package app.imanage

import extensions.showToast
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageAuthFragment

class AuthFailureHandler(private val fragment: IManageAuthFragment): () -> Unit {
    override fun invoke() {
        showToast(fragment, "Could not authenticate")
        fragment.requireActivity().finish()
    }
}

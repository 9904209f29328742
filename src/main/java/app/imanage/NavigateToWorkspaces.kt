/*
 * A callable that, when invoked, uses the auth fragment's navigation controller to follow the
 * action to the workspaces destination.
 */
package app.imanage

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.findNavController
import com.cascade.secure.R
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageAuthFragment

class NavigateToWorkspaces(private val fragment: IManageAuthFragment): () -> Unit {
    override fun invoke() {
        // ActionOnlyNavDirections carries just the action id, with no arguments.
        fragment.findNavController().navigate(ActionOnlyNavDirections(R.id.action_IManageAuthFragment_to_IManageWorkspacesFragment))
    }
}

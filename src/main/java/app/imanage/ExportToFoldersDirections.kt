package app.imanage

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cascade.secure.R

/**
 * From the iManage workspaces to the folders of the workspace [workspace] (its JSON), where the
 * export goes.
 */
data class ExportToFoldersDirections(val workspace: String) : NavDirections {
    override val actionId: Int = R.id.action_IManageWorkspacesFragment_to_IManageFolderFragment

    override val arguments: Bundle
        get() = Bundle().apply { putString(ARG_WORKSPACE, workspace) }

    companion object {
        const val ARG_WORKSPACE = "workspace"
    }
}

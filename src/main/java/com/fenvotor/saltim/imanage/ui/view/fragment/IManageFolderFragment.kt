/*
 * Lets the user pick the iManage folder to export into, starting from the workspace passed as JSON
 * in the arguments. The view is built in code: a title, a folder list and an export button.
 * Opening the workspace shows its name; its child folders are read separately, and tapping a
 * folder opens it, setting the view model's folder and loading its subfolders into the same
 * adapter through subFoldersLiveData. The export button runs exportFolder on the IO dispatcher
 * while progressDialog exists for the view's lifetime.
 */
package com.fenvotor.saltim.imanage.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imanage.ExportToFoldersDirections
import app.imanage2.getSubFolders
import app.invites.BaseFragment
import app.ui.dialogs.DialogFactory
import com.cascade.secure.R
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.imanage.network.entities.Folder
import com.fenvotor.saltim.imanage.network.entities.Workspace
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Last step of the iManage export: the folders of the chosen workspace; a tap opens a folder (its
 * subfolders), and the export button exports into the folder shown.
 */
class IManageFolderFragment : BaseFragment() {

    private val viewModel by viewModels<IManageFolderFragmentViewModel>()
    /**
     * Activity-scoped, so it is shared with the other export steps, unlike the fragment-scoped
     * viewModel.
     */
    val sharedViewModel by activityViewModels<IManageSharedViewModel>()

    /** Shown while the export runs. */
    var progressDialog: AlertDialog? = null

    private lateinit var title: TextView
    /**
     * Created once with the fragment and kept across view recreation; onCreateView attaches it to
     * each new list.
     */
    private val adapter = FolderAdapter()

    /**
     * Public accessor to the private view model for code outside this class.
     */
    fun folderViewModel(): IManageFolderFragmentViewModel = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Padding values are raw pixels.
        title = TextView(context).apply { setPadding(32, 32, 32, 16) }
        val export = Button(context).apply {
            setText(R.string.export_here)
            // Runs in the fragment's lifecycleScope, so the export is cancelled when the fragment
            // is destroyed.
            setOnClickListener { lifecycleScope.launch(Dispatchers.IO) { exportFolder() } }
        }
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@IManageFolderFragment.adapter
            // Height 0 with weight 1 makes the list fill the space between the title and the
            // button.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
            addView(export)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated with each view and dismissed in onDestroyView.
        progressDialog = DialogFactory.createLoadingDialog(requireActivity(), getString(R.string.exporting))
        // Observed with the view's lifecycle so updates stop when the view is destroyed.
        viewModel.subFoldersLiveData.observe(viewLifecycleOwner) { adapter.setFolders(it) }
        adapter.onItemClick = { folder -> open(folder) }
        // The workspace arrives as JSON under ARG_WORKSPACE; requireArguments throws if the
        // fragment has no arguments.
        val workspace = Gson().fromJson(requireArguments().getString(ExportToFoldersDirections.ARG_WORKSPACE), Workspace::class.java)
        // The workspace is shown as a Folder; has_subfolders defaults to false, so open only sets
        // the title and clears the list.
        open(Folder(workspace.id, workspace.name, workspace.database))
        // The workspace's own folders come from this separate call, which fills the list that open
        // just cleared.
        loadWorkspaceFolders(workspace)
    }

    /** Shows [folder]: its name, and its subfolders once read. */
    private fun open(folder: Folder) {
        // The view model keeps the folder shown, which the subfolder read and the export work on.
        viewModel.folder = folder
        title.text = folder.name
        // A folder without subfolders clears the list at once with no network call.
        if (folder.has_subfolders) lifecycleScope.launch(Dispatchers.IO) { getSubFolders(viewModel) } else adapter.setFolders(emptyList())
    }

    private fun loadWorkspaceFolders(workspace: Workspace) {
        lifecycleScope.launch(Dispatchers.IO) {
            // -1 when no customer id is stored; it is passed on unchanged.
            val customerId = viewModel.preferenceService.getInt("imanage_customer", -1)
            val result = viewModel.uploader.dataSource.execute { workspaceChildren(customerId, workspace.database, workspace.id) }
            if (result.status == ApiResult.Status.SUCCESS) {
                // The adapter is changed on the main thread; missing data shows an empty list.
                withContext(Dispatchers.Main) { adapter.setFolders(result.data?.data ?: emptyList()) }
            } else {
                // A failure is only logged, and the list stays as open left it.
                Timber.e("[IMANAGE] Failed to get the folders of workspace ${workspace.id}: ${result.message}")
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed before the view goes so that the dialog does not outlive it.
        progressDialog?.dismiss()
        super.onDestroyView()
    }

    /** The folders shown, one row each (the name); a tap goes to [onItemClick]. */
    class FolderAdapter : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {
        private var folders: List<Folder> = emptyList()
        var onItemClick: (Folder) -> Unit = {}

        fun setFolders(folders: List<Folder>) {
            // Copied so that later changes to the caller's list do not reach the adapter without a
            // notify.
            this.folders = ArrayList(folders)
            // Redraws every row; there is no per-item diff.
            notifyDataSetChanged()
        }

        override fun getItemCount() = folders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FolderViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        )

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val folder = folders[position]
            holder.name.text = folder.name
            // Rebound on each bind so that a recycled row reports the folder it now shows.
            holder.itemView.setOnClickListener { onItemClick(folder) }
        }

        class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * text1 is the only TextView in android.R.layout.simple_list_item_1.
             */
            val name: TextView = view.findViewById(android.R.id.text1)
        }
    }
}

/*
 * Shows a searchable list of workspaces and opens the folder picker for the one tapped, passing it
 * along as JSON. onViewCreated sets the adapter's click handler, attaches the list, subscribes
 * LoadWorkspacesCallback to the view model's workspaces and then asks the view model to load them.
 * Each delivered list is copied into the workspaces field, which the search listener filters by
 * name to feed the adapter. workspaceAdapter is lateinit and is read in onViewCreated, so it must
 * be assigned before then.
 */
package com.fenvotor.saltim.imanage.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cascade.secure.R
import com.google.gson.Gson
import com.fenvotor.saltim.imanage.network.entities.Workspace
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel
import app.invites.BaseFragment
import app.imanage.ExportToFoldersDirections
import com.cascade.secure.databinding.FragmentIManageWorkspacesBinding
import adapter.WorkspaceAdapter
import timber.log.Timber

/**
 * Fragment for searching and selecting a workspace (in the folder export UI).
 */
class IManageWorkspacesFragment : BaseFragment() {

    private lateinit var binding: FragmentIManageWorkspacesBinding
    private val viewModel: IManageWorkspacesFragmentViewModel by viewModels()
    lateinit var workspaceAdapter: WorkspaceAdapter

    /**
     * Unfiltered copy of the last loaded list; search always filters this rather than the
     * adapter's contents, so clearing the query brings every workspace back.
     */
    private val workspaces = ArrayList<Workspace>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this opt-in, onCreateOptionsMenu is not called and the search action never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_search, menu)
        // If the menu has no search item, no listener is attached; the cast throws if the action
        // view is not a SearchView.
        menu.findItem(R.id.actionSearch)?.let {
            (it.actionView as SearchView).setOnQueryTextListener(queryListener)
        }
    }

    private val queryListener: SearchView.OnQueryTextListener =
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null or empty query restores the full list; otherwise matching ignores case,
                // so "leg" keeps a workspace named "Legal".
                if (newText.isNullOrEmpty()) {
                    workspaceAdapter.setWorkspaces(workspaces)
                } else {
                    workspaceAdapter.setWorkspaces(workspaces.filter {
                        it.name.contains(newText, true)
                    })
                }

                // Returning false leaves the SearchView to apply its default handling.
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentIManageWorkspacesBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handle taps on a workspace
        workspaceAdapter.onItemClick = { workspace ->
            Timber.i("Tapped workspace: $workspace")

            // Navigate to the folders picker
            val workspaceJson = Gson().toJson(workspace)
            findNavController().navigate(ExportToFoldersDirections(workspaceJson))
        }

        // Configure list view
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = workspaceAdapter

        // Subscribe to viewmodel events
        viewModel.workspaces.observe(viewLifecycleOwner, LoadWorkspacesCallback(this))

        // Set the host activity's title
        (requireActivity() as IManageHostActivity).setTitle("Export To...")

        // Load workspaces
        viewModel.loadWorkspaces()
    }

    /**
     * Replaces the cached list before updating the adapter, so a later search filters the newest
     * results.
     */
    private class LoadWorkspacesCallback(private val fragment: IManageWorkspacesFragment) : (List<Workspace>) -> Unit {
        override fun invoke(msg: List<Workspace>) {
            fragment.workspaces.clear()
            fragment.workspaces.addAll(msg)

            if (msg.isEmpty()) {
                Timber.i("No workspaces returned")
            }
            fragment.workspaceAdapter.setWorkspaces(msg)
        }
    }
}

/*
 * Hosts the export flow: a navigation host built in code moves from sign-in to workspace choice to
 * folder choice. Before the screens run, launch extras are copied into a view model scoped to the
 * activity: either a JID, whose messages are all exported, or an array of chosen message ids. When
 * a toolbar is present, it becomes the action bar and is wired to the nav controller. Navigating
 * up closes the activity.
 */
package com.fenvotor.saltim.imanage.ui.view.activity

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.createGraph
import androidx.navigation.fragment.fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import base.BaseNavActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageAuthFragment
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageFolderFragment
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageWorkspacesFragment
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel
import timber.log.Timber

class IManageHostActivity : BaseNavActivity(0)
{
    /**
     * The lookup is lazy because the NavHostFragment exists only after setUpNavigation has added
     * it; resolving it earlier would fail the cast.
     */
    private val navController: NavController by lazy {
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment).navController
    }

    private val sharedViewModel by viewModels<IManageSharedViewModel>()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The theme is set before super.onCreate so it is in place for everything created
        // afterwards.
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)
        // This must run before the toolbar block below, which reads navController.graph.
        setUpNavigation()

        // The JID branch comes first, so when both extras are present only the JID is used. When
        // neither is present, or an extra holds null, the view model's selection is left
        // unchanged.
        when {
            intent.hasExtra("JID") -> {
                intent.getStringExtra("JID")?.let { JID ->
                    sharedViewModel.apply {
                        // Requesting all messages for given JID
                        this.JID = JID
                        selectionMode = IManageSharedViewModel.SelectionMode.ALL
                    }
                }
            }
            intent.hasExtra("SELECTED_MSG_IDS") -> {
                intent.getLongArrayExtra("SELECTED_MSG_IDS")?.let { selectedMsgIds ->
                    sharedViewModel.apply {
                        // Requesting list of selected message ids
                        this.selectedMsgIds = selectedMsgIds
                        selectionMode = IManageSharedViewModel.SelectionMode.SELECTED
                    }
                }
            }
        }

        // When no view with this id is found, the action bar is not set up.
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            // Built from the graph, this configuration treats the start destination as top level.
            // The fallback returns false, so it takes no action of its own.
            val appBarConfiguration = AppBarConfiguration(
                navController.graph,
                fallbackOnNavigateUpListener = { false }
            )
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        }
    }

    /** The export's screens: sign in, then a workspace, then a folder to export into. */
    private fun setUpNavigation() {
        // The whole content view is this container, and its id is the one the lazy navController
        // looks up.
        setContentView(FragmentContainerView(this).apply { id = R.id.nav_host_fragment_container })
        // After recreation the fragment manager restores the existing host, so a new one is added
        // only when none is found. commitNow attaches it synchronously, so its nav controller is
        // ready before the graph is assigned.
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment?
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_host_fragment_container, it)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        // The auth fragment is the start destination, and each screen has one forward action to
        // the next.
        host.navController.graph = host.navController.createGraph(R.id.imanage_nav_graph, R.id.IManageAuthFragment) {
            fragment<IManageAuthFragment>(R.id.IManageAuthFragment) {
                action(R.id.action_IManageAuthFragment_to_IManageWorkspacesFragment) { destinationId = R.id.IManageWorkspacesFragment }
            }
            fragment<IManageWorkspacesFragment>(R.id.IManageWorkspacesFragment) {
                action(R.id.action_IManageWorkspacesFragment_to_IManageFolderFragment) { destinationId = R.id.IManageFolderFragment }
            }
            // The folder fragment is the last step and has no outgoing action.
            fragment<IManageFolderFragment>(R.id.IManageFolderFragment)
        }
    }

    /**
     * Up closes the whole activity from any destination instead of popping the back stack.
     * Returning true reports that the event was handled.
     */
    override fun onSupportNavigateUp() : Boolean
    {
        Timber.i("Tapped up")
        finish()
        return true
    }
}

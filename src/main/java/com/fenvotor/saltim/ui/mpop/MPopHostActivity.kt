/*
 * Hosts the devices screens in one navigation graph built in code, with the device list as its
 * start destination and the add-device screen reached by the ADD_DEVICE route. onCreate reuses the
 * NavHostFragment that a recreated activity gets back, or adds a new one, before it sets the
 * graph; up navigation pops inside the graph and closes the activity once nothing is left to pop.
 */
package com.fenvotor.saltim.ui.mpop

import android.os.Bundle
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import base.BaseNavActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragment
import com.fenvotor.saltim.ui.mpop.devices.ValleRoFragment

/**
 * The devices screens (MPOP): the list of the user's devices (ValleRoFragment), from which a new
 * device is added (MPopAddDeviceFragment).
 */
class MPopHostActivity : BaseNavActivity(0) {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)
        setContentView(FragmentContainerView(this).apply { id = R.id.nav_host_fragment_container })
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment?
            ?: NavHostFragment().also {
                // commitNow attaches the host at once, so its navController can be read right
                // after.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_host_fragment_container, it)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        host.navController.graph = host.navController.createGraph(startDestination = DEVICES) {
            fragment<ValleRoFragment>(DEVICES)
            fragment<MPopAddDeviceFragment>(ADD_DEVICE)
        }
    }

    /**
     * At the start destination navigateUp returns false, so up from the device list finishes the
     * activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment?
        if (host?.navController?.navigateUp() != true) finish()
        return true
    }

    companion object {
        const val DEVICES = "devices"
        const val ADD_DEVICE = "add_device"
    }
}

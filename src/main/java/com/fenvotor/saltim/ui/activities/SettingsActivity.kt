/*
 * Hosts the settings screen. A SettingsFragment fills the container and reports taps through
 * navigationListener, which either stacks a section fragment on top or starts another activity.
 * Section fragments are added with a back-stack entry, so back and the toolbar home button pop
 * them and restore the Settings title before falling back to the default behaviour. On recreation
 * the listener is attached again to the restored SettingsFragment, and the optional device-screen
 * launch happens only on a fresh start.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.ui.callbacks.SettingsActivityBase
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.MPopHostActivity
import config.PortalConfig
import app.invites.SettingsFragment
import javax.inject.Inject
import ui.profile.ProfileFragment
import resources.ResourceService
import sections.SecondSectionFragment
import settings.IManageSettingsFragment

class SettingsActivity : SettingsActivityBase(0) {

    @Inject lateinit var resourceService: ResourceService

    interface SettingsNavigationListener {
        fun showFirstSection()
        fun openDevices()
        fun showSecondSection()
        fun showThirdSection()
        fun openFindMessageById()
    }

    /**
     * Sections use add rather than replace, so the SettingsFragment stays underneath; each one
     * goes on the back stack, so a single pop reveals the list again.
     */
    private val navigationListener: SettingsActivity.SettingsNavigationListener =
        object : SettingsNavigationListener {
            override fun showFirstSection() {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, ProfileFragment())
                    .commit()
            }

            override fun openDevices() {
                startActivity(Intent(this@SettingsActivity, MPopHostActivity::class.java))
            }

            override fun showSecondSection() {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, SecondSectionFragment())
                    .commit()
            }

            override fun showThirdSection() {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, IManageSettingsFragment())
                    .commit()
            }

            override fun openFindMessageById() {
                startActivity(Intent(this@SettingsActivity, FindMessageByIDActivity::class.java))
            }
        }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            // The title is reset here because a section may have changed it. popBackStack is
            // asynchronous, so this line runs before the fragment is actually removed.
            supportActionBar?.title = resourceService.getString(R.string.settings)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that views inflated during creation pick
        // it up.
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(savedInstanceState)

        // The toolbar is recoloured only when the portal profile name equals this fixed string.
        val hasBrandedToolbar = PortalConfig.getProfileName() == "ENVESTNET"

        val toolbar = findViewById<Toolbar>(R.id.toolbar_inner)
        if (hasBrandedToolbar) {
            toolbar.setBackgroundColor(getColor(R.color.primary_envestnet))
        }
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)

        // This is skipped on recreation, so rotating the screen does not open the device screen a
        // second time.
        if (savedInstanceState == null && intent.getBooleanExtra("OPEN_DEVICES", false)) startActivity(Intent(this, MPopHostActivity::class.java))

        if (savedInstanceState != null) {
            // The listener lives only in memory, so fragments the framework restores come back
            // without it and must be given it again.
            supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().forEach {
                it.settingsClickListener = navigationListener
            }
        } else supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_view, SettingsFragment().apply {
                settingsClickListener = navigationListener
            })
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is handled here only while a section is open; with an empty back stack the base
        // class decides.
        if (item.itemId == android.R.id.home && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            supportActionBar?.title = resourceService.getString(R.string.settings)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

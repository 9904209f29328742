package app.tabs

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The pages of the invite form (SMS and e-mail); the host says which fragment and title each has.
 * Only the page shown is resumed.
 */
abstract class InviteTabsAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

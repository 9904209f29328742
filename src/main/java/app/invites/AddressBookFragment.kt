/*
 * Hosts a three-page contacts screen in which a tab row drives an RTL-aware pager whose adapter
 * holds contacts, circles and favourites pages. Each tab select, reselect and resume sets the host
 * MainActivity's floating action button to suit the page shown. The toolbar search item hides the
 * tab row when opened and shows it again on collapse. Its text goes to AddressBookQueryListener,
 * which reads this fragment's pager and adapter, so a search only works once onCreateView has
 * assigned them. The fragment is registered with the default EventBus only while it is resumed.
 */
package app.invites

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.cascade.secure.R
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.google.android.material.tabs.TabLayout
import com.fenvotor.saltim.ui.main.MainActivity

import calls.events.actions.MessageRequests
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import fd.FavouritesClickListener
import util.ListUtils

import org.greenrobot.eventbus.ThreadMode

class AddressBookFragment : Fragment(), View.OnTouchListener {

    /**
     * Assigned in onCreateView; AddressBookQueryListener reads its current item to pick the page
     * to filter, so using it before the view exists throws.
     */
    lateinit var fragmentPager: RtlViewPager
    /**
     * Assigned in onCreateView and read by AddressBookQueryListener, which casts the current page
     * to BaseContactFragment.
     */
    lateinit var fragmentPagerAdapter: AddressBookPagerAdapter
    /**
     * Hidden while the search action view is open, and shown again on collapse and on every
     * resume.
     */
    lateinit var addressTabs: TabLayout

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doNothing(event: MessageRequests) {
    }

    /**
     * Sets the FAB for a page index. 0 (defaultTab, contacts) and 1 (circles) hide it, and any
     * other value, such as 2 for favourites, shows it with the add-favourite icon and a
     * FavouritesClickListener.
     */
    fun updateActionsForTab(position: Int) {
        // The cast throws unless the host activity is a MainActivity.
        val mainActivity = requireActivity() as MainActivity
        when (position) {
            defaultTab -> {
                // Throws if the activity's contentFrame is still null; the value itself is not
                // used.
                mainActivity.contentFrame!!
                mainActivity.hideFab()
            }
            1 -> {
                mainActivity.hideFab()
            }
            else -> {
                mainActivity.showFab()
                val d: Drawable? =
                    AppCompatResources.getDrawable(mainActivity, R.drawable.add_favourite_fab)
                // fab must be non-null here, and the click listener set next replaces any listener
                // it had before.
                mainActivity.fab!!.setImageDrawable(d)
                mainActivity.fab!!.setOnClickListener(FavouritesClickListener(mainActivity))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu is not called and the search item never
        // appears.
        setHasOptionsMenu(true)
    }

    /**
     * Adapt an ordered list of [BaseContactFragment] screens onto a [ViewPager].
     */
    class AddressBookPagerAdapter(
        private val context: Context,
        fm: FragmentManager?
    ) : FragmentPagerAdapter(fm!!) {
        /**
         * Built once per adapter, so getItem hands back the same instances for the adapter's life;
         * this order fixes the page indices 0, 1 and 2 that getPageTitle and updateActionsForTab
         * depend on.
         */
        private val fragments = ListUtils.asArrayList(
            ContactsFragment(),
            CirclesFragment(),
            FavouritesFragment()
        )

        /**
         * Fixed at 3 to match the list above; adding a page to the list also needs this count
         * raised.
         */
        override fun getCount(): Int {
            return 3
        }

        /**
         * Indexes the list directly, so a position outside 0..2 throws.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        /**
         * These titles become the tab labels through setupWithViewPager; an unknown position falls
         * back to the users title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            val r: Int = when (position) {
                0 -> R.string.users
                1 -> R.string.circles
                2 -> R.string.favourites
                else -> R.string.users
            }
            return context.getString(r)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar_contact, menu)

        // The first menu item is taken to be the search item; returning true from both callbacks
        // lets it expand and collapse.
        menu.getItem(0).setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                addressTabs.visibility = View.VISIBLE
                return true
            }
        })

        val searchView = menu.findItem(R.id.menu_search).actionView as SearchView
        val closeButton = searchView.findViewById<View>(androidx.biometric.R.id.search_close_btn) as ImageView
        //Set close button image
        closeButton.setImageResource(R.drawable.ic_clear)
        // SRC_IN tints the icon's opaque pixels white and keeps its shape.
        closeButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN)

        //Set search text color
        val searchEditText = searchView.findViewById<View>(androidx.biometric.R.id.search_src_text) as EditText
        searchEditText.setTextColor(getResources().getColor(R.color.white))

        //Set hint text
        val searchAutoCompleteWidget = (searchView.getChildAt(0) as LinearLayout).getChildAt(2) as LinearLayout
        // This chain walks SearchView's internal child layout by index, and any cast throws
        // ClassCastException if that layout differs.
        val searchAutoCompleteLayout = searchAutoCompleteWidget.getChildAt(1) as LinearLayout
        val autoCompleteSearchView =
            searchAutoCompleteLayout.getChildAt(0) as SearchView.SearchAutoComplete
        autoCompleteSearchView.setHint(getString(R.string.search) + "...")

        //Force keyboard
        searchEditText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // The keyboard's action key becomes a search key.
        searchEditText.imeOptions = EditorInfo.IME_ACTION_SEARCH

        //Listen to changes in the textfield
        searchView.setOnQueryTextListener(AddressBookQueryListener(this))
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Assigns fragmentPager, fragmentPagerAdapter and addressTabs, which onResume, the menu and
     * the query listener use later.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The returned layout.
        val fragmentView: View =
            inflater.inflate(R.layout.fragment_address_book, container, false) as View
        // Bind the three main elements of the screen.
        fragmentPager = fragmentView.findViewById<View>(R.id.fragment_pager) as RtlViewPager
        val noResultsLayout = fragmentView.findViewById<View>(R.id.no_results_layout) as LinearLayout
        addressTabs = fragmentView.findViewById<View>(R.id.address_tabs) as TabLayout
        addressTabs.setTabTextColors(
            getResources().getColor(R.color.white),
            getResources().getColor(R.color.white)
        )
        // Bind the adapter to the pager.
        fragmentPagerAdapter = AddressBookPagerAdapter(fragmentView.context, childFragmentManager)
        // The pages are child fragments of this one, as the adapter was given
        // childFragmentManager.
        fragmentPager.adapter = fragmentPagerAdapter
        // Assign the tab navigation elements to the pager.
        addressTabs.setupWithViewPager(fragmentPager)
        // Reselect applies the FAB state again, so tapping the current tab restores it.
        val tabSelectedListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                updateActionsForTab(tab!!.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                return
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    updateActionsForTab(tab.position)
                }
            }
        }
        // Added after setupWithViewPager, which installs its own listener that moves the pager.
        addressTabs.addOnTabSelectedListener(tabSelectedListener)
        activity?.setTitle(resources.getString(R.string.contacts))
        // Return the inflated view.
        return fragmentView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle presses on icons in the Toolbar and hide the tabs when search opens
        return when (item.itemId) {
            R.id.menu_search -> {
                // Collapsing the search item, handled in onCreateOptionsMenu, makes the tabs
                // visible again.
                addressTabs.visibility = View.GONE
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // EventBus register throws if the subscriber is already registered, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // A search left open at pause leaves the tabs hidden; this shows them again and sets the
        // FAB for the selected tab.
        addressTabs.visibility = View.VISIBLE
        updateActionsForTab(addressTabs.selectedTabPosition)
    }

    /**
     * Returning false leaves every touch to other handlers.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }

    companion object {
        // The default tab to display. The contacts list.
        private const val defaultTab = 0
    }
}

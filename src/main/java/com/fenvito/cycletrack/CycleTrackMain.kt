/*
 * Hosts the app's main screen: after the splash, startActivity sets up a progress spinner, a
 * ViewPager with its adapter and bottom navigation, and the favourite-page star. The spinner
 * follows the app's internet-activity callbacks through a capped counter. setHub applies a hub's
 * colours and logo, stores it as the favourite and posts a HubEvent. The companion's page
 * constants depend on whether the owner has a single hub, and the adapter and navigation map pager
 * positions through them. startActivity must run before setHub, onBackPressed or the page
 * callbacks, because they use the lateinit cv and viewPager.
 */
package com.fenvito.cycletrack

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import at.grabner.circleprogress.CircleProgressView
import at.grabner.circleprogress.TextMode

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenvito.cycletrack.activity.CycleMainActivity
import com.fenvito.cycletrack.dialog.MenuDialog
import com.fenvito.cycletrack.events.HubEvent
import com.fenvito.cycletrack.extensions.visible
import com.fenvito.cycletrack.fragments.FacilitySignsFragment
import com.fenvito.cycletrack.fragments.MapFragment
import com.fenvito.cycletrack.fragments.OverviewFragment
import com.fenvito.cycletrack.interfaces.MenuClickListener
import com.fenvito.cycletrack.model.FacilityInfo
import com.fenvito.cycletrack.model.Hub
import com.fenvito.cycletrack.model.Model
import com.fenvito.cycletrack.model.Owner
import com.fenvito.cycletrack.preferences.PreferenceKey
import com.fenvito.cycletrack.widget.MyMapView
import com.fenvito.util.logging.LLog

import kotlin.math.min

class CycleTrackMain : CycleMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cycle_track_main)
        showSplash()
    }

    override fun startActivity() {
        // Everything below, including the assignment of cv and viewPager, runs only when the
        // layout holds the waiter view.
        findViewById<CircleProgressView>(R.id.waiter)?.also { cv2 ->
            cv = cv2
            cv.setShowTextWhileSpinning(true)
            cv.setTextMode(TextMode.TEXT)
            cv.setUnitVisible(false)
            cv.text = getString(R.string.wait_internet)
            // The spinner stays hidden until the first internet activity starts.
            cv.visibility = View.GONE
            CycleTrackApp.addListener(object : CycleTrackApp.Listener {
                override fun onStartInternetActivity() {
                    // Counts overlapping requests, capped at 4; after six starts the counter is 4,
                    // so four ends hide the spinner while two requests may still run.
                    spinCounter += 1
                    spinCounter = min(spinCounter, 4)
                    cv.spin()
                    cv.visibility = View.VISIBLE
                }

                override fun onEndInternetActivity() {
                    spinCounter -= 1
                    // Resetting to 0 keeps extra end calls from driving the counter below zero, so
                    // the next start shows the spinner again.
                    if (spinCounter <= 0) {
                        cv.stopSpinning()
                        cv.visibility = View.GONE
                        spinCounter = 0
                    }
                }
            }.also { internetListener = it })

            // viewPager is assigned first because every listener below reads it.
            findViewById<ViewPager>(R.id.container)?.also {
                viewPager = it
                it.adapter = SectionsPagerAdapter(supportFragmentManager)
                val navigation: BottomNavigationView? = findViewById(R.id.navigation)
                navigation?.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {


                    // Positions 0 and 1 here are raw pager positions, not the page constants;
                    // returning false for other ids leaves the selection unchanged.
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.navigation_map -> {
                                this@CycleTrackMain.findViewById<TextView>(R.id.name_view).setText(R.string.app_name_long)
                                if (viewPager.currentItem != 0) {
                                    viewPager.currentItem = 0
                                }
                                return true
                            }
                            R.id.navigation_facilities -> {
                                this@CycleTrackMain.findViewById<TextView>(R.id.name_view).setText(R.string.title_facilities)
                                if (viewPager.currentItem != 1) {
                                    viewPager.currentItem = 1
                                }
                                return true
                            }
                        }
                        return false
                    }
                })

                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        // The star is lit only on the page stored as the favourite.
                        findViewById<ImageView>(R.id.favorite).isSelected = (position == PreferenceKey.FAVORITE_PAGE.int)
                        // The button bar is hidden on position 0 unless the owner has a single
                        // hub.
                        findViewById<FrameLayout>(R.id.buttonBar).visible = position > 0 || Owner.instance.isSingleHub

                    }
                })

                // Map marker taps open the facility dialog through menuListener; the static hook
                // is cleared in onPause when the activity finishes.
                MyMapView.markerClickListener = menuListener

                // The navigation bar and the client logo are shown alternately, never together.
                if (Owner.instance.isNavigationVisible) {
                    navigation?.visibility = View.VISIBLE
                    findViewById<View>(com.fenvito.fietsplek.apeldoorn.R.id.client_logo_view)?.visibility = View.GONE
                } else {
                    navigation?.visibility = View.GONE
                    findViewById<View>(com.fenvito.fietsplek.apeldoorn.R.id.client_logo_view)?.visibility = View.VISIBLE
                }

                // Tapping the star stores the current position as the favourite page and lights
                // the star.
                findViewById<ImageView>(R.id.favorite).setOnClickListener {
                    LLog.d("Setting favorite page to ${viewPager.currentItem}")
                    PreferenceKey.FAVORITE_PAGE.set(viewPager.currentItem)
                    findViewById<ImageView>(R.id.favorite).isSelected = true
                }

                findViewById<ImageView>(R.id.favorite).visible = Owner.instance.hasFavorite

                var page = 0
                Model.favoriteHub?.also { hub ->
                    setHub(hub)
                    // With a single hub the start page stays 0; otherwise the stored favourite
                    // page is used. Without a favourite hub the start page is always 0.
                    page = if (Owner.instance.isSingleHub) page else PreferenceKey.FAVORITE_PAGE.int
                }
                viewPager.currentItem = page
                // With several hubs and a stored favourite page of 0, the star is lit and the
                // button bar hidden from the start.
                if (PreferenceKey.FAVORITE_PAGE.int == 0 && !Owner.instance.isSingleHub) {
                    findViewById<ImageView>(R.id.favorite).isSelected = PreferenceKey.FAVORITE_PAGE.int == 0
                    findViewById<FrameLayout>(R.id.buttonBar).visible = false
                }
            }
        }
    }

    /**
     * Set in startActivity; reading it before then throws.
     */
    private lateinit var viewPager: ViewPager
    private lateinit var cv: CircleProgressView
    /**
     * Number of internet requests in progress, kept between 0 and 4.
     */
    private var spinCounter = 0
    /**
     * Kept so onDestroy can unregister the same listener object that startActivity added.
     */
    private var internetListener: CycleTrackApp.Listener? = null

    override fun onResume() {
        LLog.d("Resuming")
        // The model resumes before the framework's onResume runs.
        Model.resume()
        super.onResume()
    }

    override fun onDestroy() {
        // The app's listeners are static, so this activity's one goes with it.
        internetListener?.let { CycleTrackApp.removeListener(it) }
        super.onDestroy()
    }

    override fun onPause() {
        LLog.d("Pausing")
        Model.pause()
        // The static marker hook is kept on an ordinary pause and cleared only when the activity
        // is finishing.
        if (isFinishing) {
            MyMapView.markerClickListener = null
        }
        super.onPause()
    }

    /**
     * Themes the screen for a hub and records it both in the static currentHub and as the stored
     * favourite; cv must already be set by startActivity.
     */
    fun setHub(hub: Hub) {
        LLog.d("HubId = ${hub.id}")
        currentHub = hub
        // The preference is written only when the hub id differs from the stored one.
        if (PreferenceKey.FAVORITE_HUB.string != hub.id) {
            PreferenceKey.FAVORITE_HUB.set(hub.id)
        }
        cv.barColor = hub.colorProgress
        cv.rimColor = hub.colorProgressLight
        cv.textColor = hub.colorProgressDark
        cv.unitColor = hub.colorProgressLight
        cv.spinBarColor = hub.colorProgress
        findViewById<RelativeLayout>(R.id.rootLayout).setBackgroundColor(hub.colorBackgroundList)
        // An image url without a dot names a bundled drawable instead of a remote file
        if (hub.imageUrl != null && !hub.imageUrl.contains('.') &&
                Model.drawableMap.containsKey(hub.imageUrl)
        ) {
            // API 21 and later take the theme-aware getDrawable; older versions use the
            // one-argument form.
            Model.drawableMap[hub.imageUrl]?.also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    (findViewById<ImageView>(R.id.client_logo_view)).setImageDrawable(resources.getDrawable(it, null))
                } else {
                    (findViewById<ImageView>(R.id.client_logo_view)).setImageDrawable(resources.getDrawable(it))
                }
            }
        }

        findViewById<ImageView>(R.id.bicycle_view).visible = hub.logoBicycle

        // Other components learn of the hub change through this event.
        HubEvent(hub).post()

    }

    /**
     * Back walks the pager one page left and leaves the activity only from the first page.
     */
    override fun onBackPressed() {
        if (viewPager.currentItem == 0) {
            super.onBackPressed()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    /**
     * Bridges map marker taps to the facility dialog, passing on menuClickListener so a choice in
     * the dialog moves the pager.
     */
    private val menuListener = object : MyMapView.MenuListener {
        override fun onGetFacilityMenu(facilityInfo: FacilityInfo) {
            MenuDialog.showFacilityDialog(this@CycleTrackMain, facilityInfo, menuClickListener)
        }
    }

    /**
     * Switches the pager to the page that the dialog or facility list asks for.
     */
    private val menuClickListener = object : MenuClickListener {
        override fun onClick(facilityInfo: FacilityInfo, targetPage: Int) {
            viewPager.currentItem = targetPage
        }
    }


    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * With one page the only fragment is the map; with several hubs position 0 is the
         * overview, 1 the list and 2 the map, and any higher position gets an overview that opens
         * the list without calling setHub.
         */
        override fun getItem(position: Int): Fragment {
            val page = if (count == 1) MAP_PAGE else position
            return when (page) {
                OVERVIEW_PAGE -> OverviewFragment.newInstance({ hub ->
                    setHub(hub)
                    viewPager.currentItem = FACILITY_LIST_PAGE
                })
                FACILITY_LIST_PAGE -> FacilitySignsFragment.newInstance(menuClickListener)
                MAP_PAGE -> MapFragment.newInstance()
                else -> {
                    OverviewFragment.newInstance({ hub ->
                        LLog.d("HubId = $hub")
                        viewPager.currentItem = FACILITY_LIST_PAGE
                    })
                }
            }
        }

        /**
         * A recreated activity gets its earlier fragments back without getItem, so they take the
         * callbacks that getItem gives.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The base class returns a fragment that is already attached when one exists, so the
            // callbacks are set here on every call.
            val fragment = super.instantiateItem(container, position)
            when (fragment) {
                is FacilitySignsFragment -> fragment.menuClickListener = menuClickListener
                is OverviewFragment -> fragment.onButtonClick = (getItem(position) as OverviewFragment).onButtonClick
            }
            return fragment
        }

        override fun getCount(): Int {
            // The page count comes from the owner configuration, not from the page constants.
            return Owner.instance.pages
        }

        override fun getPageTitle(pos: Int): CharSequence? {
            // Uses the same position-to-page mapping as getItem, so each title matches its
            // fragment.
            val page = if (count == 1) MAP_PAGE else pos
            return when (page) {
                OVERVIEW_PAGE -> getString(R.string.app_name)
                FACILITY_LIST_PAGE -> getString(R.string.title_facilities)
                MAP_PAGE -> getString(R.string.title_map)
                else -> null
            }
        }
    }

    companion object {


        /**
         * Last hub passed to setHub, shared statically beyond this activity instance.
         */
        var currentHub: Hub? = null

        /**
         * A single hub has no overview page: -1 matches no position, so the list sits at 0 and the
         * map at 1. These values are fixed once, when the companion first loads.
         */
        val OVERVIEW_PAGE = if (Owner.instance.isSingleHub) -1 else 0
        val FACILITY_LIST_PAGE = if (Owner.instance.isSingleHub) 0 else 1
        val MAP_PAGE = if (Owner.instance.isSingleHub) 1 else 2

    }

    private var liveMapCaption = "Mahlerplein"
}

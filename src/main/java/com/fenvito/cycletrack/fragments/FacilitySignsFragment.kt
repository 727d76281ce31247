/*
 * Shows the facility list for one hub in a ListView, caching one FacilityInfoAdapter per hub in
 * `adapters` and swapping the list's adapter and background colour whenever the current hub
 * changes. A hub becomes current either through an EventBus HubEvent or through a model update for
 * a hub that has no adapter yet, and both routes go through updateHub. currentHub and testing live
 * in the companion object, so they outlast a single view and are shared by every instance, while
 * the adapter cache belongs to one instance. onCreateView registers the model listener and the
 * EventBus subscriber, and onDestroyView removes both.
 */
package com.fenvito.cycletrack.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.activity.FacilityInfoAdapter
import com.fenvito.cycletrack.dialog.MenuDialog
import com.fenvito.cycletrack.events.HubEvent
import com.fenvito.cycletrack.interfaces.MenuClickListener
import com.fenvito.cycletrack.model.FacilitiesModel
import com.fenvito.cycletrack.model.FacilityInfo
import com.fenvito.cycletrack.model.Hub
import com.fenvito.util.logging.LLog
import com.fenvito.util.util.ToastHelper

import java.util.EnumSet
import java.util.LinkedHashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FacilitySignsFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var listView: ListView
    /**
     * Set only by newInstance; a fragment created any other way keeps null and hands null to the
     * facility dialog.
     */
    internal var menuClickListener: MenuClickListener? = null
    private var modelListener: FacilitiesModel.Listener? = null
    /**
     * Adapters are built lazily, one per hub, on first need and kept in insertion order.
     */
    private var adapters : MutableMap<Hub, FacilityInfoAdapter> = LinkedHashMap<Hub, FacilityInfoAdapter>()

    companion object {
        private var testing: Boolean = false
        // Shared by every instance, so a newly created view reopens the last hub shown.
        private var currentHub : Hub? = null
        fun newInstance(menuClickListener: MenuClickListener): FacilitySignsFragment {
            val fragment = FacilitySignsFragment()
            fragment.menuClickListener = menuClickListener
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_facilities, container, false)
        listView = rootView.findViewById(R.id.stallingList)
        // Restores the last hub shown, building its adapter if missing; if getFacilityList returns
        // null no adapter is cached and the list stays empty.
        currentHub?.let {
            if (adapters[it] == null)  {
                FacilitiesModel.getFacilityList(it)?.let { list ->
                    adapters[it] = FacilityInfoAdapter(rootView.context, R.layout.adapter_facility_info, list)
                }
            }
            listView.adapter = adapters[it]
            listView.setBackgroundColor(it.colorBackgroundList)
        }

        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?,
                                     view: View?,
                                     position: Int,
                                     id: Long) {
                // Looks the item up through currentHub at click time, so the position indexes the
                // adapter now on screen. No dialog opens when the fragment has no context.
                adapters[currentHub]?.getItem(position)?.let { item ->
                    context?.let {
                        MenuDialog.showFacilityDialog(it, item, menuClickListener)
                    }
                }
            }
        }

        listView.onItemLongClickListener = object: AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?,
                                         view: View?,
                                         position: Int,
                                         id: Long): Boolean {
                // Flips the shared testing flag and toasts the new value; returning true consumes
                // the long press so no ordinary click follows.
                testing = !testing
                ToastHelper.showToastLong(getString(R.string.testing, testing))
                return true
            }
        }

        FacilitiesModel.addListener(object : FacilitiesModel.Listener {
            override fun onFacilityUpdate(hub: Hub,
                                          events: EnumSet<FacilityInfo.InfoEvent>,
                                          info: FacilityInfo?) {
                // Only react to the current hub or to hubs that have no adapter yet
                if (hub == currentHub || adapters[hub] == null) {
                    // updateHub also makes a hub current when it merely lacks an adapter, so an
                    // update for another hub can change the list that is displayed.
                    updateHub(hub, rootView, listView)
                    // NEW events redraw the whole list with notifyDataSetChanged; other events go
                    // through the adapter's own update().
                    if (events.contains(FacilityInfo.InfoEvent.NEW)) {
                        adapters[hub]?.notifyDataSetChanged()
                    } else {
                        adapters[hub]?.update()
                    }
                }
            }

            // Unlike onFacilityUpdate, this applies to any hub that already has a cached adapter
            // and never changes currentHub.
            override fun onFacilitiesChanged(hub: Hub, reOrder: Boolean) {
                if (reOrder) {
                    adapters[hub]?.notifyDataSetChanged()
                } else {
                    adapters[hub]?.update()
                }
            }
        }.also { modelListener = it })
        // EventBus needs at least one @Subscribe method, which onHubEvent provides; registering an
        // already registered object throws, hence the unregister in onDestroyView.
        EventBus.getDefault().register(this)
        return rootView
    }

    private fun updateHub(hub: Hub, rootView: View, listView: ListView)  {
        // Does nothing when the hub is already current and has an adapter. Otherwise it makes the
        // hub current and creates its adapter if the model returns a list; a null list leaves the
        // adapter null, which empties the ListView.
        if (currentHub != hub || adapters[hub] == null ) {
            currentHub = hub
            if (adapters[hub] == null) {
                FacilitiesModel.getFacilityList(hub)?.let {
                    adapters[hub] = FacilityInfoAdapter(rootView.context, R.layout.adapter_facility_info, it)
                }
            }
            listView.adapter = adapters[hub]
            listView.setBackgroundColor(hub.colorBackgroundList)
        }
    }

    /**
     * Delivered on the main thread because the handler replaces the list's adapter and colour.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHubEvent(event: HubEvent) {
        updateHub(event.hub, rootView, listView)
    }

    override fun onDetach() {
        LLog.d("Detaching")
        super.onDetach()
    }

    /**
     * Undoes what onCreateView registered, so a new view registers again without doubles.
     */
    override fun onDestroyView() {
        LLog.d("Destroying")
        FacilitiesModel.removeListener(modelListener)
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}

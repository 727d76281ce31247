/*
 * Hosts the map layout and wires two buttons to the map view: one calls centerMap, the other
 * centerMapHub. The map view is looked up inside each click handler instead of being kept in a
 * field, and the lifecycle overrides only log.
 */
package com.fenvito.cycletrack.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.widget.MyMapView
import com.fenvito.util.logging.LLog

class MapFragment : Fragment() {
    companion object {
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_map, container, false)
        rootView.findViewById<View>(R.id.centerMap).setOnClickListener {
            rootView.findViewById<MyMapView>(R.id.map).centerMap()
        }
        rootView.findViewById<View>(R.id.centerHub).setOnClickListener {
            rootView.findViewById<MyMapView>(R.id.map).centerMapHub()
        }
        return rootView
    }

    /**
     * Detach and view destruction only log, since this fragment registers no listeners that would
     * need removing.
     */
    override fun onDetach() {
        LLog.d("Detaching")
        super.onDetach()
    }

    override fun onDestroyView() {
        LLog.d("Destroying")
        super.onDestroyView()
    }
}

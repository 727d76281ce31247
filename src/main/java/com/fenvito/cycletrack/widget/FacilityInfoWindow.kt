/*
 * Shows a marker bubble with a more-info button. Opening the bubble stores the marker's facility,
 * and tapping the button passes that facility to the shared listener on MyMapView, or shows a
 * toast when either one is missing.
 */
package com.fenvito.cycletrack.widget

import android.view.View

import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.model.FacilityInfo
import com.fenvito.util.util.ToastHelper

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

class FacilityInfoWindow(mapView: MapView) :
    MarkerInfoWindow(R.layout.facility_marker_bubble, mapView) {
    var facilityInfo: FacilityInfo? = null

    override fun onOpen(item: Any) {
        super.onOpen(item)
        val btn = mView.findViewById<View>(R.id.bubble_moreinfo)
        btn.visibility = View.VISIBLE
        val osmdroidMarker = item as Marker
        // This as cast throws when the marker's related object is null or not a FacilityInfo.
        facilityInfo = osmdroidMarker.relatedObject as FacilityInfo
    }

    init {
        // The listener is set once at construction and reads whichever facility the latest onOpen
        // stored.
        mView.findViewById<View>(R.id.bubble_moreinfo)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (facilityInfo != null && MyMapView.markerClickListener != null) {
                        facilityInfo?.let { info ->
                            MyMapView.markerClickListener?.onGetFacilityMenu(info)
                        }
                    } else {
                        ToastHelper.showToastLong(R.string.clicked)
                    }
                }
            })
    }
}

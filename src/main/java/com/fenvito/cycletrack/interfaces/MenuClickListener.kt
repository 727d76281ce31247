/*
 * Callback that receives a facility together with an integer target page.
 */
package com.fenvito.cycletrack.interfaces

import com.fenvito.cycletrack.model.FacilityInfo

interface MenuClickListener {
    fun onClick(facilityInfo: FacilityInfo, targetPage: Int)
}

/*
 * Builds an icon-and-label menu for one facility and shows it through Alerts.showItemsDialog, then
 * turns the clicked position back into an action. Owner.instance.hasShortMenu picks the layout
 * both when the items are built and again when a click is handled, so positions only line up while
 * that flag stays the same. The items list built here is also read by the click handler, which
 * checks item icons to tell entries apart. Most actions produce an Intent that is started at the
 * end; a missing handling app is reported by a toast and a log entry.
 */
package com.fenvito.cycletrack.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.fenvito.cycletrack.CycleTrackMain
import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.interfaces.MenuClickListener
import com.fenvito.cycletrack.model.FacilityInfo
import com.fenvito.cycletrack.model.Owner
import com.fenvito.util.dialog.Alerts
import com.fenvito.util.dialog.MenuAdapter
import com.fenvito.util.logging.LLog
import com.fenvito.util.util.SleepAndWake
import com.fenvito.util.util.ToastHelper
import com.fenvito.util.util.Tuple

object MenuDialog {
    /**
     * menuClickListener may be null, in which case the full menu's first entry does nothing.
     */
    fun showFacilityDialog(context: Context, info: FacilityInfo, menuClickListener : MenuClickListener?) {
        val items = ArrayList<Tuple<Int, String>>()
        // The short menu always has the route entry at position 0, followed by up to two optional
        // link entries, so it holds one to three items.
        if (Owner.instance.hasShortMenu) {
            items.add(Tuple(R.mipmap.ic_route, context.getString(R.string.showRoute)))
            if(info.facilityUrl != null)
                items.add(Tuple(R.mipmap.ic_www, context.getString(R.string.website)))
            if(info.liveMapUrl != null)
                items.add(Tuple(R.mipmap.ic_livemap, context.getString(R.string.liveMap)))
        }
        else {
            // The full menu always has these four items, in the order that positions 0 to 3 of the
            // second when block below expect.
            items.add(Tuple(R.mipmap.ic_map, context.getString(R.string.allLocations)))
            items.add(Tuple(R.mipmap.ic_marker, context.getString(R.string.showLocation)))
            items.add(Tuple(R.mipmap.ic_route, context.getString(R.string.showRoute)))
            items.add(Tuple(R.mipmap.ic_www, context.getString(R.string.website)))
        }

        Alerts.showItemsDialog(context, info.name, info.getDescription(), MenuAdapter(context, items), object : Alerts.ItemListener {
            override fun onClick(clickResult: Alerts.ClickResult, position: Int) {
                // Any result other than YES closes the menu without an action.
                if(clickResult != Alerts.ClickResult.YES)
                    return
                var intent : Intent? = null
                if(Owner.instance.hasShortMenu) {
                    // Positions 1 and 2 are told apart by the item's icon, since the website entry
                    // may be missing.
                    when(position) {
                        0 -> {
                            // mode=b asks Google Maps for bicycling directions. setPackage limits
                            // the intent to that app, so if it is not installed the
                            // ActivityNotFoundException below is caught.
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${info.latitude},${info.longitude}&mode=b"))
                            intent.setPackage("com.google.android.apps.maps")
                        }
                        1, 2 -> {
                            // Example: if facilityUrl is null and liveMapUrl is set, the items are
                            // [route, live map], so position 1 carries ic_livemap and opens
                            // liveMapUrl.
                            val url = if(items[position].t1() == R.mipmap.ic_livemap) info.liveMapUrl else info.facilityUrl
                            if(url != null)
                                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        }
                    }
                }
                else {
                    when (position) {
                        //SHOW ALL ON MAP
                        0 -> if (menuClickListener != null)
                            SleepAndWake.runInMain(Runnable { menuClickListener.onClick(info, CycleTrackMain.MAP_PAGE) })
                        //SHOW LOCATION ON MAP
                        1 -> {
                            // The name is passed through Uri.encode so that spaces and reserved
                            // characters in it do not break the query part of the geo URI.
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${info.latitude},${info.longitude}?q=${info.latitude},${info.longitude}(${Uri.encode(info.name)})"))
                        }
                        //NAVIGATE TO
                        2 -> {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${info.latitude},${info.longitude}&mode=b"))
                            intent.setPackage("com.google.android.apps.maps")
                        }
                        //WWW
                        3 -> {
                            var url: String? = info.facilityUrl
                            // Without a URL, only a toast is shown and no intent is built.
                            if (url == null)
                                ToastHelper.showToastLong(R.string.no_url)
                            else
                                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        }
                    }
                }
                // intent stays null for the "all locations" entry, for a missing URL and for any
                // position no branch matches, so nothing is started then.
                if(intent != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ToastHelper.showToastLong(R.string.mapApplicationNotFound)
                        LLog.e("Could not find activity", e)
                    }
                }
            }
        })
    }
}

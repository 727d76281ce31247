/*
 * Keeps one hub's list of bicycle parking facilities current from two feeds, "Lumi" and
 * "VeiligStallen", and orders it by distance from the user. A background runner polls each feed: a
 * full facility load at most hourly, and availability only on the other passes. Parsed facilities
 * go into the shared static per-hub list and into two lookup maps, by id and by address, which
 * later availability responses use to find them. GPS movement and finished loads lead to
 * getDistances, which may ask a distance matrix service for cycling distances before sorting.
 * Every change reaches the static listeners on the main thread. open() must precede the polling
 * and close() stops it.
 */
package com.fenvito.cycletrack.model

import android.location.Location
import com.fenvito.cycletrack.CycleTrackApp
import com.fenvito.cycletrack.events.HubEvent
import com.fenvito.cycletrack.model.FacilityInfo.InfoEvent
import com.fenvito.cycletrack.sensors.Device
import com.fenvito.cycletrack.sensors.GpsDevice
import com.fenvito.util.Globals
import com.fenvito.util.activity.LumiMainActivity
import com.fenvito.util.data.Data
import com.fenvito.util.data.DataType
import com.fenvito.util.json.JSoNField
import com.fenvito.util.json.JSoNHelper
import com.fenvito.util.logging.LLog
import com.fenvito.util.share.Http
import com.fenvito.util.util.SleepAndWake
import com.fenvito.util.util.Stringer
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance per hub. Constructing it puts an empty list for the hub into the static facilities
 * map and calls open() at once, so polling begins when the object is created.
 */
class FacilitiesModel(val hub: Hub) {
    /**
     * Set only by HubEvent. The runner does work only while this equals the hub it was built for,
     * and otherwise idles.
     */
    private var currentHub:Hub? = null
    // Both maps are filled on the main thread and on the HTTP callback thread.
    val facilityAddressMap:MutableMap<String, FacilityInfo> = ConcurrentHashMap()
    /**
     * Keyed by lumiId or veiligId, with both kinds of id in one map. Availability responses find
     * their facility only through this map, so an id missing here gets no updates.
     */
    val facilityMap:MutableMap<String, FacilityInfo> = ConcurrentHashMap()
    /**
     * Guards assignment of runner, so open() and close() on different threads see a consistent
     * thread reference.
     */
    private val runnerLock = Any()
    /**
     * Makes start() register the GPS listener only once per open/close cycle. close() clears it.
     */
    private var started = false
    private var gpsDevice: GpsDevice? = null
    private var gpsListener: Device.Listener? = null
    private var runner: Thread? = null
    /**
     * Time of the last distance matrix request. getDistances sends no new request until
     * UPDATE_DELAY (30 s) has passed since it.
     */
    private var lastChecked = 0L
    /**
     * Movement summed since the last request. Starting at 1000, above MIN_DELTA, lets the first
     * allowed getDistances call send a request without any prior movement.
     */
    private var delta = 1000.0
    /**
     * Set only after a matrix response parsed fully. It makes the final notification reorder even
     * if the caller passed reOrder = false.
     */
    private var forceReOrder = false
    /**
     * Turned off for good once the service answers OVER_QUERY_LIMIT. After that getDistances only
     * notifies listeners and never sends requests.
     */
    private var allowTravelDistance = true

    /**
     * Delivered on the main thread. The runner thread reads the value it stores on its next pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHubEvent(event: HubEvent) {
        currentHub = event.hub
    }

    /**
     * Any list already stored for this hub is replaced by an empty one.
     */
    init {
        LLog.d("Facilities model created for Hub "+ hub.name)
        facilities[hub] = ArrayList()
        open()
    }

    /**
     * Registers for hub events and starts the runner, which loads everything anew first; close()
     * stops both.
     */
    fun open() {
        // Locals captured by the runner. Starting at 0 makes now - 0 exceed HOUR, so the first
        // active pass does a full load for each feed.
        var oldLumiTime:Long = 0
        var oldVeiligTime:Long = 0
        // Registered before the runner starts, so the first HubEvent for this hub can set
        // currentHub. Until that event arrives the runner only sleeps 500 ms at a time.
        EventBus.getDefault().register(this)
        synchronized(runnerLock) {
            runner = Thread(object : Runnable {
                override fun run() {
                    // The loop ends when the run mode stops or when close() interrupts a sleep,
                    // which returns from run().
                    while (Globals.runMode.isRun) {
                        val now = System.currentTimeMillis()
                        if (LumiMainActivity.isInitDone() && hub == currentHub) {
                            // Called on every active pass. Only the first call after open()
                            // registers the GPS listener.
                            start()
                            // Full facility info is reloaded hourly or while none is known; otherwise only availability
                            if (hub == currentHub && hub.isLumi()) {
                                // A full load runs when no address is known yet or more than HOUR
                                // has passed. For example, now - oldLumiTime = 3,600,001 ms gives
                                // a full reload, while 1,800,000 ms with addresses known fetches
                                // availability only.
                                val update = (facilityAddressMap.size < 1 || now - oldLumiTime > HOUR)
                                if (update) {
                                    oldLumiTime = now
                                    getLumiFacilityInfo()
                                } else {
                                    getLumiAvailabilityInfo(false)
                                }
                            }
                            // Runs only when the feed is enabled for the hub and the owner has it
                            // turned on. Both feeds test the same facilityAddressMap size, but
                            // each keeps its own timestamp.
                            if (hub.isVeiligStallen() && Owner.instance.useVeiligStallen) {
                                val update = (facilityAddressMap.size < 1 || now - oldVeiligTime > HOUR)
                                if (update) {
                                    oldVeiligTime = now
                                    getVeiligStallenInfo(false)
                                } else {
                                    getVeiligStallenAvailabilityInfo(false)
                                }
                            }
                            try {
                                // One pass every UPDATE_DELAY (30 s). GPS callbacks can still
                                // trigger distance work between passes.
                                Thread.sleep(UPDATE_DELAY)
                            } catch (exception: InterruptedException) {
                                LLog.d("Interrupted")
                                return
                            }
                        } else {
                            try {
                                Thread.sleep(500)
                            } catch (exception: InterruptedException) {
                                LLog.d("Interrupted")
                                return
                            }

                        }
                    }
                }
            })
            if (runner != null) {
                runner!!.name = "FacilityModel_runner_" + hub.name
            }
            runner?.start()
        }
    }

    /**
     * Unregisters from hub events, interrupts the runner so its sleep throws and run() returns,
     * and drops the GPS listener.
     */
    fun close() {
        EventBus.getDefault().unregister(this)
        synchronized(runnerLock) {
            if (runner != null) {
                runner!!.interrupt()
            }
            runner = null
        }
        // The next start() after open() registers a new GPS listener.
        GpsDevice.removeListener(gpsListener)
        // Lets the next start() register a listener again after a new open().
        started = false
    }

    /**
     * Runs on the runner thread. The started flag makes repeated calls return at once.
     */
    private fun start() {
        if (started) {
            return
        } else {
            started = true
        }
        // The listener is also saved in gpsListener so close() can remove it.
        gpsDevice = GpsDevice.getInstance(object : Device.Listener {
            override fun onDeviceData(device: Device, data: Data) {
                if (data.hasDataType(DataType.DISTANCE_DELTA)) {
                    // Movement adds up across callbacks. Deltas of 200, 200 and 150 give 550
                    // (starting from 0), above MIN_DELTA 500, so getDistances(true) runs.
                    // getDistances resets delta only when it actually sends a request.
                    delta += data.getDouble(device.name, DataType.DISTANCE_DELTA)
                    if (delta > MIN_DELTA) {
                        getDistances(true)
                    }
                }
            }
        }.also { gpsListener = it })
    }

    /**
     * When a reorder is asked for, a GPS fix exists and the static facilities map has any entry,
     * this hub's list is sorted on the main thread under facilitiesLock. Listeners are then
     * notified in every case.
     */
    private fun fireOnFacilitiesChanged(reOrder: Boolean) {
        if (reOrder && null != GpsDevice.lastLocation && !facilities.isEmpty()) {
            SleepAndWake.runInMain(object : Runnable {
                override fun run() {
                    synchronized (facilitiesLock) {
                        LLog.d("FACLITIES SORT")
                        val f = FacilitiesModel.facilities[hub]
                        if (null != f) {
                            // Sort by travel distance when all are known, otherwise by straight-line distance
                            val byTravel = f.all { it.travelDistance >= 0 }
                            Collections.sort(f, object : Comparator<FacilityInfo> {
                                // Ordering is by travel distance only when every facility has
                                // one; a negative travelDistance means none is known yet, and then
                                // all fall back to straight-line distance from the last GPS fix.
                                override fun compare(o1: FacilityInfo, o2: FacilityInfo): Int {
                                    var d1 = FloatArray(1)
                                    var d2 = FloatArray(1)
                                    val l = GpsDevice.lastLocation
                                    if (!byTravel) {
                                        if (null != l) {
                                            Location.distanceBetween(o1.latitude, o1.longitude, l.latitude, l.longitude, d1)
                                            Location.distanceBetween(o2.latitude, o2.longitude, l.latitude, l.longitude, d2)
                                        }
                                        // If the location became null in between, both arrays stay
                                        // zero and every pair compares equal.
                                        return d1[0].compareTo(d2.get(0))
                                    } else {
                                        // The difference is truncated to Int. For 1200.0 vs 800.0
                                        // the result is 400, so the farther facility sorts later.
                                        return (o1.travelDistance - o2.travelDistance).toInt()
                                    }
                                }
                            })
                        }
                    }
                }
            })
        }

		// Listeners are always notified, whatever reOrder is, under facilitiesModelLock so
		// add/remove cannot change the set during the loop.
		SleepAndWake.runInMain(object : Runnable {
			override fun run() {
				synchronized (facilitiesModelLock) {
					for (l in listeners) {
						l.onFacilitiesChanged(hub, reOrder)
					}
				}
			}
		}, "FacilitiesModel.fireOnFacilitiesChanged")
    }

    /**
     * Wraps one event in a set and forwards it, on the main thread, like the set-based overload
     * below.
     */
    private fun fireOnFacilityInfo(info: InfoEvent, f: FacilityInfo) {
		SleepAndWake.runInMain(object : Runnable {
			override fun run() {
				synchronized (facilitiesModelLock) {
					for (l in listeners) {
						l.onFacilityUpdate(hub, EnumSet.of(info), f)
					}
				}
			}
		}, "FacilitiesModel.fireOnFacilityInfo")
    }

    /**
     * Sends a set of change events for one facility to every listener on the main thread.
     */
    private fun fireOnFacilityInfo(info: EnumSet<InfoEvent>, f: FacilityInfo) {
		SleepAndWake.runInMain(object : Runnable {
			override fun run() {
				synchronized (facilitiesModelLock) {
					for (l in listeners) {
						l.onFacilityUpdate(hub, info, f)
					}
				}
			}
		}, "FacilitiesModel.fireOnFacilityInfo")
    }

    /**
     * Gates run in order: travel distances disabled, or under 30 s since the last request, then no
     * GPS fix, then too little movement. Each gate only notifies listeners with the given reOrder.
     * For example, with lastChecked 40 s ago, a fix and delta 600, a request is sent and delta
     * resets to 0.
     */
    internal fun getDistances(reOrder: Boolean) {
        if (!allowTravelDistance || System.currentTimeMillis() - lastChecked < UPDATE_DELAY) {
            fireOnFacilitiesChanged(reOrder)
            return
        }
        if (System.currentTimeMillis() - lastChecked < 10000 || null == GpsDevice.lastLocation) {
            fireOnFacilitiesChanged(reOrder)
            return
        }

        if (delta < MIN_DELTA) {
            fireOnFacilitiesChanged(reOrder)
            return
        } else {
            delta = 0.0
        }
        // Stamped before the request is sent, so calls in the next 30 s are held back even if the
        // request fails.
        lastChecked = System.currentTimeMillis()
        val l = GpsDevice.lastLocation
        if (null == l)
            return
        // The origin is "lat,lng" of the last fix.
        val origin:String = l.latitude.toString() + "," + l.longitude
        // Each destination is "lat,lng", joined through a Stringer built with the separator "|".
        var destinations = Stringer("|")
        // Records the exact order destinations were sent in, because the response is positional
        // and the live list may be re-sorted or grown before it returns.
        val sent = ArrayList<FacilityInfo>()
        synchronized(facilitiesLock) {
            LLog.d("FACLITIES APPEND LOCATION")
            val f = facilities[hub]
            if (null != f) {
                for (f1 in f) {
                    destinations?.append(f1.latitude.toString() + "," + f1.longitude)
                    sent.add(f1)
                }
            }
        }
        // Asks for cycling distances from the current position to every listed facility in one
        // request.
        val url:String = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + origin + "&destinations=" + destinations + "&mode=bicycling"+"&key=" + "YOUR_GOOGLE_MAPS_API_KEY"
        Http.get(url, null, object : Http.Listener {

            override fun onResult(error: Http.Error, raw: String?, json: JSONObject?) {
                // Cleared at the start of each response, so a failed response does not reuse an
                // earlier success.
                forceReOrder = false
                try {
                    if (error == Http.Error.NOERROR) {
                        if (null != json) {
                            // A quota answer turns off all later requests from this instance. The
                            // rows, if any, are still parsed below.
                            if (json.has("status") && "OVER_QUERY_LIMIT" == JSoNHelper.get(json, "status", "")) {
                                allowTravelDistance = false
                            }
                            if (json.has("rows")) {
                                try {
                                    val rows = json.getJSONArray("rows")
                                    // With a single origin the response has one row. Column j of
                                    // each row gives the distance to sent[j], and "value" is in
                                    // metres.
                                    for (i in 0 until rows.length()) {
                                        val row = rows.getJSONObject(i).getJSONArray("elements")
                                        for (j in 0 until row.length()) {
                                            val distInf = row.getJSONObject(j).getJSONObject("distance")
                                            synchronized(facilitiesLock) {
                                                LLog.d("FACILITIES GET INFO FOR TRAVEL DISTANCE")
                                                // Matrix columns are matched by position to the
                                                // facilities the destinations string was built
                                                // from, whatever the list's order is now.
                                                if (j < sent.size) {
                                                    val f1 = sent[j]
                                                    if (null != f1) {
                                                        // Each updated facility fires DISTANCE_CHANGED on
                                                        // its own. The list is re-sorted only once, in the
                                                        // finally block.
                                                        f1.travelDistance = distInf.getInt("value").toDouble()
                                                        fireOnFacilityInfo(InfoEvent.DISTANCE_CHANGED, f1)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Reached only if every row parsed. A JSONException partway
                                    // leaves the facilities updated so far with new distances but
                                    // asks for no forced reorder.
                                    forceReOrder = true
                                } catch (exception: JSONException) {
                                    LLog.e("Could not retrieve array from JSON: " + exception.message)
                                }

                            }
                        } else {
                            LLog.d("Result = " + raw)
                        }
                    } else {
                        LLog.d("Error = " + error + " using: " + url)
                    }
                } finally {
                    // Runs on error, quota, null JSON and parse failure alike, so listeners always
                    // hear back. The list reorders if the caller asked or the response parsed
                    // fully.
                    fireOnFacilitiesChanged(reOrder || forceReOrder)
                }
            }

        }, false)
    }

    /**
     * Full Lumi load. The start-of-internet-activity call here is paired with the end call at the
     * top of the callback.
     */
    private fun getLumiFacilityInfo() {
        val url:String = hub.getFacilityUrlByType(SourceType.LUMI)
        LLog.d("Trying to get facility info with " + url)
        CycleTrackApp.fireOnStartInternetActivity()
        Http.get(url, null, object : Http.Listener {

            override fun onResult(error: Http.Error, raw: String?, json: JSONObject?) {
                CycleTrackApp.fireOnEndInternetActivity()
                if (error == Http.Error.NOERROR) {
                    if (null != json && json.has(JSoNField.ARRAY.toString())) {
                        // Parsing runs on the main thread, so list changes, the maps and the NEW
                        // events happen in the same order as the items.
                        SleepAndWake.runInMain(object : Runnable {
                            override fun run() {
                                try {
                                    val items = json.getJSONArray(JSoNField.ARRAY.toString())
                                    for (i in 0 until items.length()) {
                                        val item = items.getJSONObject(i)
                                        val facility = FacilityInfo.fromLumiJSON(hub, item)
                                        // Entries that fail to parse and those with capacity of 2
                                        // or less are dropped. Capacity 2 is skipped, 3 is kept.
                                        if (null == facility || facility.capacity <= 2)
                                            continue
                                        // Excluded facilities are only registered by id, not listed
                                        if (facility.isHoogLaag || facility.name == "Westplein Noord" || facility.name == "Westplein Zuid" || hub.isBlacklisted(facility.name)) {
                                            // Excluded facilities stay reachable by id, so
                                            // availability responses still update them and the
                                            // child-linking loop below can attach them.
                                            if (null != facility.lumiId)
                                                facilityMap[facility.lumiId!!] = facility
                                            continue
                                        }
                                        LLog.d("FACILITIES ADD LUMI FACILITY " + facility.name)
                                        val f = facilities[hub]
                                        if (null != f) {
                                            // Deduplicated by name. A repeat merges into the
                                            // existing entry and fires no NEW event.
                                            var found: FacilityInfo? = null
                                            for (f1 in f) {
                                                if (f1.name == facility.name) {
                                                    found = f1
                                                    break
                                                }
                                            }
                                            if (null == found) {
                                                synchronized(facilitiesLock) {
                                                    f.add(facility)
                                                }
                                                fireOnFacilityInfo(InfoEvent.NEW, facility)
                                            } else {
                                                found.merge(facility)
                                            }
                                            // The instance that is actually in the list, the old
                                            // one after a merge, is the one indexed by address and
                                            // id.
                                            val listed = found ?: facility
                                            if (null != listed.address)
                                                facilityAddressMap.put(listed.address!!, listed)
                                            if (null != listed.lumiId)
                                                facilityMap[listed.lumiId!!] = listed
                                        }
                                    }
                                    // Links each id-known facility under the listed facility at
                                    // the same address when their lumiIds differ. If X is listed
                                    // at address A and excluded Y with isHoog is also at A, X gets
                                    // child "hoog" = Y.
                                    for (facility in facilityMap.values) {
                                        if (null != facility.address) {
                                            val address = facility.address
                                            val f = facilityAddressMap[address]
                                            if (null != f && f.lumiId != facility.lumiId) {
                                                if (facility.isHoog)
                                                    f.addChild("hoog", facility)
                                                if (facility.isLaag)
                                                    f.addChild("laag", facility)
                                            }
                                        }
                                    }
                                    // After a full load, availability is fetched with reOrder =
                                    // true, so the list is sorted once the data arrives.
                                    getLumiAvailabilityInfo(true)
                                } catch (exception: JSONException) {
                                    LLog.e("Could not retrieve array from JSON", exception)
                                }

                            }
                        })
                    } else {
                        LLog.d("Result = " + raw)
                    }
                } else {
                    LLog.d("Error = " + error + " using: " + url)
                }
            }

        }, true)
    }

    /**
     * reOrder is true only when called right after a full load. That call both shows internet
     * activity and asks for a sort at the end.
     */
    internal fun getLumiAvailabilityInfo(reOrder: Boolean) {
        if (reOrder) {
            CycleTrackApp.fireOnStartInternetActivity()
        }
        val url:String = hub.getDataUrlByType(SourceType.LUMI)
        LLog.d("Trying to get Lumi availability info with " + url)
        Http.get(url, null, object : Http.Listener {

            override fun onResult(error: Http.Error, raw: String?, json: JSONObject?) {
                CycleTrackApp.fireOnEndInternetActivity()
                if (error == Http.Error.NOERROR) {
                    if (null != json) {
                        LLog.d("Found " + json.length() + " items")
                        if (json.has(JSoNField.ARRAY.toString())) {
                            SleepAndWake.runInMain(object : Runnable {
                                override fun run() {
                                    try {
                                        val items = json.getJSONArray(JSoNField.ARRAY.toString())
                                        for (i in 0 until items.length()) {
                                            val item = items.getJSONObject(i)
                                            // Items are matched only by id through facilityMap, so
                                            // unknown ids are ignored. An item without an id
                                            // throws, which ends the loop and skips getDistances.
                                            val objId = item.getString(JSoNField.ID.toString())
                                            val facility = facilityMap[objId]
                                            if (null != facility) {
                                                val changed = facility.parseLumiAvailibilityInfo(item)
                                                // Changes on hoog/laag facilities are stored but not
                                                // announced, since those facilities are not in the
                                                // displayed list.
                                                if (!changed.isEmpty() && !facility.isHoogLaag) {
                                                    fireOnFacilityInfo(changed, facility)
                                                }
                                            }
                                        }
                                        // Runs after all items are applied, so any reorder or
                                        // distance request sees the new availability.
                                        getDistances(reOrder)
                                    } catch (exception: JSONException) {
                                        LLog.e("Could not retrieve array from JSON", exception)
                                    }

                                }
                            })
                        }
                    } else {
                        LLog.d("Result = " + raw)
                    }
                } else {
                    LLog.d("Error = " + error + " using: " + url)
                }
            }

        }, false)
    }

    /**
     * Parses one object's LOCATIONS array. isExtra sends new facilities to the shared
     * extraFacilities list instead of this hub's list.
     */
    private fun getVeiligStallenInfo(items:JSONObject, isExtra:Boolean) {
        if (items.has(JSoNField.LOCATIONS.toString())) {
            try {
                val locations = items.getJSONArray(JSoNField.LOCATIONS.toString())
                for (i in 0 until locations.length()) {
                    val location = locations.getJSONObject(i)
                    val facility = FacilityInfo.fromVeiligstallenJSON(this.hub, location)
                    if (null != facility) {
                        val f = facilities[this.hub]
                        if (null != f) {
                            facility.isExtra = isExtra
                            var existing: FacilityInfo?
                            synchronized(facilitiesLock) {
                                // Looks first by veiligId, then by name in the hub list, so a
                                // facility already loaded from Lumi under the same name is merged
                                // instead of duplicated.
                                existing = facilityMap[facility.veiligId]
                                if (null == existing) {
                                    for (candidate in f) {
                                        if (candidate.name == facility.name) {
                                            existing = candidate
                                            break
                                        }
                                    }
                                }
                            }
                            // Blacklisted names are skipped only after the lookup, and are never
                            // indexed or listed.
                            if (hub.isBlacklisted(facility.name)) {
                                continue
                            }
                            // The maps are filled at once on the calling thread, but the list
                            // insert and NEW event are posted to the main thread. So facilityMap
                            // can hold a facility briefly before it appears in the list.
                            if (null == existing) {
                                if (null != facility.address)
                                    facilityAddressMap.put(facility.address!!, facility)
                                if (null != facility.veiligId)
                                    facilityMap.put(facility.veiligId!!, facility)
								SleepAndWake.runInMain(object: Runnable {
									override fun run() {
										LLog.d("FACILITIES ADD VEILIGSTALLEN FACILITY")
										synchronized(facilitiesLock) {
											if (isExtra) {
												extraFacilities.add(facility!!)
											} else {
												f!!.add(facility!!)
											}
										}
										fireOnFacilityInfo(InfoEvent.NEW, facility!!)
									}
								})
                            } else if (!isExtra) {
                                existing?.merge(facility)
                                if (null != existing?.address)
                                    facilityAddressMap.put(existing?.address!!, existing!!)
                                if (null != existing?.veiligId)
                                    facilityMap[existing?.veiligId!!] = existing!!
                            }
                        }
                    }
                }
            } catch (exception: JSONException) {
                LLog.e("Could not retrieve array from JSON", exception)
            }
        }

    }

    /**
     * Accepts either an object whose ARRAY holds several LOCATIONS objects, or a single object
     * with LOCATIONS at the top, and hands each to the parser above.
     */
    private fun getVeiligStallenInfo(isExtra:Boolean) {
        val url = hub.getFacilityUrlByType(SourceType.VEILIG)
        LLog.d("Trying to get veilig stallen facility info with " + url)
        if (!isExtra) {
            CycleTrackApp.fireOnStartInternetActivity()
        }
        Http.get(url, null, object : Http.Listener {
            override fun onResult(error: Http.Error, raw: String?, json: JSONObject?) {
                if (error == Http.Error.NOERROR) {
                    if (null != json) {
                        CycleTrackApp.fireOnEndInternetActivity()
                        if (json.has(JSoNField.ARRAY.toString())) {
                            try {
                                val items = json.getJSONArray(JSoNField.ARRAY.toString())
                                for (i in 0 until items.length()) {
                                    val item = items.getJSONObject(i)
                                    getVeiligStallenInfo(item, isExtra)
                                }
                            } catch (exception: JSONException) {
                                LLog.d("Could not retrieve JSON array")
                            }

                        } else {
                            getVeiligStallenInfo(json, isExtra)
                        }
                    } else {
                        LLog.d("Result = " + raw)
                    }
                } else {
                    LLog.d("Error = " + error + " using: " + url)
                }
            }
        }, false)
    }

    /**
     * Availability polling for VeiligStallen, matched by id through facilityMap. The runner calls
     * it with reOrder = false.
     */
    private fun getVeiligStallenAvailabilityInfo(reOrder:Boolean) {
        val url = hub.getDataUrlByType(SourceType.VEILIG)
        if (reOrder) {
            CycleTrackApp.fireOnStartInternetActivity()
        }
        Http.get(url, null, object : Http.Listener {

            override fun onResult(error: Http.Error, raw: String?, json: JSONObject?) {
                CycleTrackApp.fireOnEndInternetActivity()
                if (error == Http.Error.NOERROR) {
                    if (null != json) {
                        if (json.has(JSoNField.LOCATIONS.toString())) {
                            try {
                                val items = json.getJSONArray(JSoNField.LOCATIONS.toString())
                                for (i in 0 until items.length()) {
                                    val item = items.getJSONObject(i)
                                    // The id key is the VeiligStallen form of the ID field name.
                                    val objId = item.getString(JSoNField.ID.toVeiligStallen())
                                    val facility = facilityMap[objId]
                                    if (null != facility) {
                                        val changed = facility.parseVeiligStallenAvailibilityInfo(item)
                                        if (!changed.isEmpty()) {
                                            fireOnFacilityInfo(changed, facility)
                                        }
                                    }
                                }
                                // Runs only after the whole LOCATIONS array parsed. A
                                // JSONException skips it.
                                getDistances(reOrder)
                            } catch (exception: JSONException) {
                                LLog.e("Could not retrieve array from JSON", exception)
                            }

                        }
                    } else {
                        LLog.d("Result = " + raw)
                    }
                } else {
                    LLog.d("Error = " + error + " using: " + url)
                }
            }

        }, false)
    }

	/**
	 * Both callbacks arrive on the main thread. Listeners are static, so each callback carries the
	 * hub it concerns for the listener to filter on.
	 */
	interface Listener {
		fun onFacilitiesChanged(hub:Hub, reOrder: Boolean)
		/**
		 * The model always passes a non-null facility here.
		 */
		fun onFacilityUpdate(hub:Hub, events:EnumSet<InfoEvent>, info: FacilityInfo?)
	}

    companion object {
        /**
         * Shared by every model instance and guarded by facilitiesModelLock.
         */
        private val listeners = HashSet<Listener>()
        /**
         * Used both as the runner's sleep between passes and as the minimum time between distance
         * matrix requests.
         */
        private val UPDATE_DELAY:Long = 30000
        private val HOUR:Long = 3600000
        private val facilitiesModelLock = Any()
        /**
         * Movement, in the units DISTANCE_DELTA is reported in, that must build up before a new
         * distance request.
         */
        private val MIN_DELTA = 500.0
		/**
		 * Per-hub facility lists shared by all instances. Writers hold facilitiesLock, and the
		 * sort and most inserts run on the main thread.
		 */
		internal val facilities: MutableMap<Hub, MutableList<FacilityInfo>> = LinkedHashMap()
		/**
		 * Extra VeiligStallen facilities, shared across hubs rather than kept per hub.
		 */
		internal val extraFacilities: MutableList<FacilityInfo> = ArrayList()
		internal val facilitiesLock = Any()

        fun addListener(l: Listener) {
            synchronized(facilitiesModelLock) {
                listeners.add(l)
            }
        }

        fun removeListener(l: Listener?) {
            synchronized(facilitiesModelLock) {
                if (null != l)
                    listeners.remove(l)
            }
        }

        /**
         * Only drops the listeners. Runners and GPS listeners keep going until each model's
         * close().
         */
        fun stopInstance() {
            synchronized(facilitiesModelLock) {
                listeners.clear()
            }
        }

        /**
         * Returns the stored list itself, not a copy. It is changed on the main thread under
         * facilitiesLock.
         */
        fun getFacilityList(hub:Hub): MutableList<FacilityInfo>? {
            return facilities[hub]
        }

        /**
         * Builds a new list under facilitiesLock: this hub's facilities first, then all extra
         * facilities. Later changes do not affect the returned list.
         */
        fun getAllFacilityObjs(hub: Hub):List<FacilityInfo> {
            val result:MutableList<FacilityInfo> = ArrayList()
            synchronized(facilitiesLock) {
                facilities[hub]?.let {
                    result.addAll(it)
                }
                result.addAll(extraFacilities)
            }
            return result
        }
    }
}

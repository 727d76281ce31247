/*
 * Builds and holds one bicycle parking facility from two JSON feeds, LUMI and Veiligstallen, keeps
 * its live availability current and formats it for display. The companion factories create an
 * instance from either feed, merge folds an instance from the other feed into this one, and the
 * two parse methods refresh counts and return an EnumSet of InfoEvent naming what changed. The
 * display getters read the merged state and resolve Android string resources through a Context.
 * Numeric fields use -1, and coordinates use 0.0, to mean unknown. Having a lumiId gives LUMI
 * values priority over Veiligstallen values in both merge and parsing.
 */
package com.fenvito.cycletrack.model

import android.content.Context
import android.location.Location

import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.extensions.getString
import com.fenvito.cycletrack.sensors.GpsDevice
import com.fenvito.util.json.JSoNField
import com.fenvito.util.json.JSoNHelper
import com.fenvito.util.logging.LLog
import com.fenvito.util.util.Format
import com.fenvito.util.util.StringUtil
import com.fenvito.util.util.Stringer
import com.fenvito.util.util.TimeUtil

import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.EnumSet
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

@Suppress("TooManyFunctions")
class FacilityInfo(val hub: Hub) {
    enum class OpeningState {
        UNKNOWN, OPEN, CLOSED;

        companion object {
            fun fromBoolean(b: Boolean) = if (b) OPEN else CLOSED
            /**
             * Matches the constant name case-insensitively, so "open" or "Closed" map to a state;
             * any other text gives null, which makes fromLumiJSON drop that opening time entry.
             */
            fun fromString(value: String): OpeningState? {
                return values().firstOrNull { it.toString().equals(value, ignoreCase = true) }
            }
        }
    }

    @Suppress("EnumEntryName")
    enum class LocationType {
        onbekend, bewaakt, geautomatiseerd, onbewaakt, fietstrommel, fietskluizen, buurtstalling, toezicht;

        companion object {
            /**
             * A null or unrecognised value falls back to bewaakt, not onbekend; onbekend is
             * returned only when the text names it, and only unrecognised non-null values are
             * logged.
             */
            fun fromString(value: String?): LocationType {
                if (value == null) return bewaakt
                return LocationType.values().find { it.name.equals(value, true) }.also {
                    if (it == null)
                        LLog.d("Location type Veiligstallen $value is unknown")
                } ?: bewaakt
            }
        }
    }

    /**
     * The parse methods here only ever add the CAPACITY, FREE_PLACES, OCCUPIED_PLACES, MESSAGE and
     * OPEN change flags.
     */
    enum class InfoEvent {
        NEW, CAPACITY_CHANGED, DISTANCE_CHANGED, FREE_PLACES_CHANGED, OCCUPIED_PLACES_CHANGED, MESSAGE_CHANGED, OPEN_CHANGED
    }

    /**
     * One schedule transition: at the epoch-millisecond time the facility switches to state.
     */
    class OpeningTime(val time: Long, val state: OpeningState)

    /**
     * Prefers the LUMI id, so a merged facility reports that id even when it also carries a
     * Veiligstallen id.
     */
    val id: String?
        get() = lumiId ?: veiligId

    var name: String? = null
        private set
    internal var address: String? = null
        private set
    private var postalcode: String? = null
    private var city: String? = null
    /**
     * For capacity and the place counts, -1 means unknown; merge copies only values above -1, and
     * parsing treats values of 0 or less as gaps to fill.
     */
    internal var capacity = -1
        private set
    private var freePlaces = -1
    var occupiedPlaces = -1
        private set
    private var description: String? = null
    private var extraInfo: String? = null
    /**
     * A negative travel distance means not known; getDistanceString then falls back to a
     * straight-line distance from the last GPS fix.
     */
    var travelDistance = -1.0
        internal set
    /**
     * 0.0 stands for a missing coordinate; merge copies only non-zero coordinates from the other
     * facility.
     */
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set
    var message: String? = null
        private set
    var timeStamp = 0L
        private set
    /**
     * The Veiligstallen factory sorts this list by ascending time, and the LUMI factory keeps the
     * feed's order; getComingOpeningTimeEvent relies on ascending order.
     */
    private val openingTimeList = ArrayList<OpeningTime>()
    /**
     * Returns the backing list itself, typed read-only, so it reflects later parses and merges.
     */
    val openingTimes: List<OpeningTime>
        get() = openingTimeList

    var locationType = LocationType.onbekend
        private set

    /**
     * Once false it stays false, because merge only copies the other value while this flag is
     * still true.
     */
    var isExtra = false
    var lumiId: String? = null
        private set
    var veiligId: String? = null
        private set
    private var open: OpeningState = OpeningState.UNKNOWN
    var services: Array<String>? = null
        private set
    /**
     * Keyed by the lookup string given to addChild; getFreePlaces reads only the "hoog" and "laag"
     * keys.
     */
    private val children = HashMap<String, FacilityInfo>()

    /**
     * Takes the first entry later than the current clock, which is the next transition only if the
     * list is sorted; gives null when the list is empty or every entry lies in the past.
     */
    private fun getComingOpeningTimeEvent(): OpeningTime? {
        val now = System.currentTimeMillis()
        return openingTimeList.firstOrNull { it.time > now }
    }

    private fun getCurrentOpeningTimeEvent(): OpeningTime? {
        val now = System.currentTimeMillis()
        var prev: OpeningTime? = null
        openingTimeList.forEach {
            prev?.let { p ->
                if (it.time > now) return p
            }
            prev = it
        }
        return prev
    }

    /**
     * Example: address "Stationsweg 3,Delft" with no city gives "Stationsweg 3, Delft"; with city
     * "Delft" it gives the first address part plus the city. Trailing empty parts are dropped
     * before counting.
     */
    val shortAddress: String
        get() {
            // The literal text "null" from a feed is treated as if there were no address.
            val addr = address?.takeUnless { it.equals("null", ignoreCase = true) }
                ?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray() ?: arrayOf()
            // With a city known, only the first address part is used, or the city alone if there
            // is no address.
            city?.let {
                @Suppress("RedundantIf")
                if (addr.isNotEmpty())
                    return addr[0] + ", " + city
                else return city ?: ""
            }
            if (addr.size > 1)
                return addr[0] + ", " + addr[1]
            if (addr.isNotEmpty())
                return addr[0] ?: ""
            return ""
        }

    val isOpen: Boolean
        get() = open == OpeningState.OPEN

    /**
     * Split level is read from the name suffix; fromLumiJSON turns "X (Hoog)" into "X, Hoog",
     * which then matches.
     */
    internal val isHoogLaag: Boolean
        get() = isHoog || isLaag

    internal val isHoog: Boolean
        get() = name?.endsWith("Hoog") ?: false

    internal val isLaag: Boolean
        get() = name?.endsWith("Laag") ?: false

    /**
     * Uses the Model website for the LUMI id first; otherwise it builds a Veiligstallen page from
     * the lowercased city, a segment chosen by locationType, and the id. It gives null if either
     * the id or the city is missing.
     */
    val facilityUrl: String?
        get() = Model.getWebSite(lumiId)
                ?: veiligId?.let { id ->
                    city?.let { cit ->
                        "https://www.veiligstallen.nl/" +
                                cit.lowercase(Locale.getDefault()) +
                                (if (locationType == LocationType.fietskluizen) "/fietskluizen/" else "/stallingen/") +
                                id
                    }
                }

    val liveMapUrl: String?
        get() = Model.getLiveMapUrl(hub, lumiId)

    /**
     * A later child under the same lookup replaces the earlier one.
     */
    internal fun addChild(lookup: String, child: FacilityInfo) {
        children[lookup] = child
    }

    /**
     * Slot 0 holds this facility's own count, followed by "hoog" and then "laag" when present.
     * Example: with only a "laag" child the result is [own, laag]; children under other keys leave
     * their slots at 0.
     */
    fun getFreePlaces(): IntArray {
        val places = IntArray(children.size + 1) { 0 }
        var i = 0
        places[i++] = this.freePlaces
        @Suppress("RedundantIf")
        if (children["hoog"] != null)
            places[i++] = children["hoog"]!!.freePlaces
        if (children["laag"] != null)
            places[i++] = children["laag"]!!.freePlaces
        return places
    }

    /**
     * Overwrites every field unconditionally, so a field missing from the JSON becomes -1, or null
     * for the message, even if it was known before.
     */
    internal fun parseLumiAvailibilityInfo(json: JSONObject): EnumSet<InfoEvent> {
        val change = EnumSet.noneOf(InfoEvent::class.java)
        var old = occupiedPlaces
        occupiedPlaces = JSoNHelper.get(json, JSoNField.OCCUPIED_PLACES, -1)
        if (old != occupiedPlaces)
            change.add(InfoEvent.OCCUPIED_PLACES_CHANGED)
        old = freePlaces
        freePlaces = JSoNHelper.get(json, JSoNField.FREE_PLACES, -1)
        if (freePlaces != old)
            change.add(InfoEvent.FREE_PLACES_CHANGED)
        val oldMsg = message
        message = JSoNHelper.get(json, JSoNField.MESSAGE, null as String?)
        // A change is also reported whenever the previous message was null, so two null messages
        // in a row still flag MESSAGE_CHANGED.
        if (oldMsg == null || oldMsg != message)
            change.add(InfoEvent.MESSAGE_CHANGED)
        val oldOpen = open
        // Any availability update turns UNKNOWN into OPEN. Then a message of exactly "GESLOTEN"
        // closes the facility, any other message opens it, and a null message leaves the state as
        // it is.
        if (open == OpeningState.UNKNOWN)
            open = OpeningState.OPEN
        if (message != null) {
            open = if (message == "GESLOTEN") OpeningState.CLOSED
            else OpeningState.OPEN
        }
        if (open != oldOpen)
            change.add(InfoEvent.OPEN_CHANGED)
        // The timestamp only moves when the feed supplies a time; the pattern must match this
        // layout.
        val time = JSoNHelper.get(json, JSoNField.TIME, null as String?)
        if (time != null)
            timeStamp = TimeUtil.parseTime(time, "yyyy-MM-dd HH:mm:ss")
        return change
    }


    /**
     * For a facility with a lumiId, each Veiligstallen value only fills a field that is still
     * unset (0 or below, or UNKNOWN), so live LUMI data wins; facilities without a lumiId take
     * every value.
     */
    internal fun parseVeiligStallenAvailibilityInfo(json: JSONObject): EnumSet<InfoEvent> {
        val change = EnumSet.noneOf(InfoEvent::class.java)
        if (!isLumi || occupiedPlaces <= 0) {
            val oldOccupiedPlaces = occupiedPlaces
            occupiedPlaces =
                JSoNHelper.get(json, JSoNField.OCCUPIED_PLACES.toVeiligStallen(), -1)
            if (occupiedPlaces != oldOccupiedPlaces)
                change.add(InfoEvent.OCCUPIED_PLACES_CHANGED)
        }
        if (!isLumi || capacity <= 0) {
            val oldCapacity = capacity
            // Capacity keeps its current value when the field is absent, whereas the place counts
            // fall back to -1.
            capacity = JSoNHelper.get(json, JSoNField.CAPACITY.toVeiligStallen(), capacity)
            if (capacity != oldCapacity)
                change.add(InfoEvent.CAPACITY_CHANGED)
        }
        if (!isLumi || freePlaces <= 0) {
            val oldFreePlaces = freePlaces
            freePlaces = JSoNHelper.get(json, JSoNField.FREE_PLACES.toVeiligStallen(), -1)
            // Clamps free places to capacity minus occupied. Example: capacity 100, occupied 80
            // and a reported 30 free gives 20 free.
            if (occupiedPlaces != -1 && capacity - occupiedPlaces < freePlaces)
                freePlaces = capacity - occupiedPlaces
            if (freePlaces != oldFreePlaces)
                change.add(InfoEvent.FREE_PLACES_CHANGED)
        }
        // Only the openNow flag inside the opening-times object is read; without that object the
        // state is left unchanged.
        if (!isLumi || open == OpeningState.UNKNOWN) {
            val oldOpen = open
            if (json.has(JSoNField.OPENINGTIMES.toVeiligStallen())) {
                JSoNHelper.getObj(json, JSoNField.OPENINGTIMES.toVeiligStallen())?.let {
                    open = OpeningState.fromBoolean(JSoNHelper.get(it, JSoNField.OPENNOW, false))
                    if (open != oldOpen)
                        change.add(InfoEvent.OPEN_CHANGED)
                }
            }
        }
        // Stamped with the device clock on every call, unlike the LUMI path, which uses the feed's
        // time.
        timeStamp = System.currentTimeMillis()
        return change
    }

    /**
     * The LUMI check runs first, so a LUMI facility with capacity below 2, including -1, shows
     * "not available"; otherwise a capacity of 0 gives null.
     */
    fun getTotalPlacesString(context: Context): String? {
        return if (capacity < 2 && lumiId != null)
            context.getString(R.string.not_available)
        else if (capacity == 0)
            null
        else
            context.getString(R.string.capacity, capacity)
    }

    /**
     * The wording depends on how far away the next transition is. The same calendar day within 24
     * hours uses the "soon" strings with HH:mm. The next calendar day within 48 hours gets the
     * tomorrow prefix. Anything later shows day and month. Example: at 22:00 with a closing at
     * 00:00 the next day, the text becomes "24:00", matches the tomorrow branch, skips the prefix,
     * and uses willClose.
     */
    fun getComingOpeningTimeString(context: Context): String? {
        val time = getComingOpeningTimeEvent()
        if (time != null) {
            val now = System.currentTimeMillis()
            var today = false
            val cal = Calendar.getInstance()
            cal.time = Date(time.time)
            // DATE is the day of the month, so days are compared only as numbers.
            val eventDay = cal[Calendar.DATE]
            val todayDay = Calendar.getInstance()[Calendar.DATE]
            var text = TimeUtil.formatTime(time.time, "HH:mm", Locale.getDefault())
                .replace("00:00", "24:00")
            if (eventDay - todayDay == 0 && time.time - now <= 24 * 60 * 60 * 1000) {
                today = true
            } else if (eventDay == Calendar.getInstance().apply { add(Calendar.DATE, 1) }[Calendar.DATE] && time.time - now <= 2 * 24 * 60 * 60 * 1000) {
                if (text != "24:00")
                    text = context.getString(R.string.tomorrow) + " " + text
            } else
                text = TimeUtil.formatTime(time.time, "d MMMM HH:mm", Locale.getDefault())
            return when (time.state) {
                OpeningState.CLOSED -> {
                    if (today) context.getString(R.string.willCloseSoon, text)
                    else context.getString(R.string.willClose, text)
                }

                else -> {
                    if (today) context.getString(R.string.willOpenSoon, text)
                    else context.getString(R.string.willOpen, text)
                }

            }
        } else if (isOpen) {
            if (name?.contains("Pop Up") == false)
                return context.getString(R.string.open24h)
        }
        return null
    }

    /**
     * Gives null without a GPS fix. A known travel distance is used with a "." suffix; otherwise a
     * straight-line distance is used with an empty suffix, so the suffix tells the two apart.
     * Above 2000 m the value is shown in kilometres through Format.format with 1 as its precision
     * argument, for example 2500 m becomes 2.5.
     */
    fun getDistanceString(context: Context): String? {
        if (GpsDevice.lastLocation == null) return null
        var msgSuffix = "."
        var distance = travelDistance
        if (distance < 0) {
            msgSuffix = ""
            val results = FloatArray(1)
            GpsDevice.lastLocation?.let {
                Location.distanceBetween(
                    latitude, longitude,
                    it.latitude, it.longitude, results
                )
            }
            distance = results[0].toDouble()
        }
        return if (distance > 2000)
            context.getString(
                R.string.distanceKm, Format.format(distance / 1000.0, 1),
                msgSuffix
            )
        else
            context.getString(R.string.distanceM, distance.toInt().toString(), msgSuffix)
    }

    /**
     * Lines are joined with HTML breaks in a fixed order: address, capacity, opening text and
     * distance.
     */
    fun getInfoString(context: Context): String {
        val stringer = Stringer("<br/>")
        stringer.append(shortAddress)
        getTotalPlacesString(context)?.let { stringer.append(it) }
        stringer.append(getComingOpeningTimeString(context))
        stringer.append(getDistanceString(context))
        return stringer.toString()
    }

    /**
     * The description comes first, then a services block with each service on its own indented
     * line, the parts separated by a blank line.
     */
    fun getDescription(): String {
        val stringer = Stringer("\n\n")
        @Suppress("SimplifyBooleanWithConstants")
        if (description?.length ?: 0 > 0)
            stringer.append(description)
        if (services?.isNotEmpty() == true)
            stringer.append(
                R.string.services.getString() + ":\n   " + StringUtil.toString(
                    services,
                    "\n   "
                )
            )
        return stringer.toString()
    }

    private val isLumi: Boolean
        get() = lumiId != null

    /**
     * True when the other facility has a lumiId or this one has none; for a LUMI facility
     * receiving non-LUMI data, the check lambda decides, and it runs only in that case. This keeps
     * LUMI data from being replaced by Veiligstallen data, except to fill gaps.
     */
    fun mayMerge(other: FacilityInfo, check: () -> Boolean) =
        (isLumi && check()) ||
                other.lumiId != null ||
                !isLumi

    /**
     * A non-null name from the other facility always replaces this one, without a mayMerge check.
     */
    fun merge(other: FacilityInfo) {
        other.name?.let { name = it }
        if (other.capacity > -1 && mayMerge(other) { capacity < 0 }) capacity = other.capacity
        if (other.freePlaces > -1 && mayMerge(other) { freePlaces < 0 }) freePlaces = other.freePlaces
        if (other.occupiedPlaces > -1 && mayMerge(other) { occupiedPlaces < 0 })
            occupiedPlaces = other.occupiedPlaces
        if (other.timeStamp > 0 && mayMerge(other) { timeStamp < 0 }) timeStamp = other.timeStamp
        if (other.latitude != 0.0 && mayMerge(other) { latitude == 0.0 }) latitude = other.latitude
        if (other.longitude != 0.0 && mayMerge(other) { longitude == 0.0 }) longitude = other.longitude
        if (other.travelDistance >= 0 && mayMerge(other) { travelDistance < 0 })
            travelDistance = other.travelDistance
        /*
         * Empty values of the other facility are never merged, so existing data
         * is not overwritten with them.
         */
        if ((other.postalcode?.length ?: 0) > 0 && mayMerge(other) { postalcode == null })
            postalcode = other.postalcode
        if ((other.address?.length ?: 0) > 0 && mayMerge(other) { address == null })
            address = other.address
        if ((other.city?.length ?: 0) > 0 && mayMerge(other) { city == null })
            city = other.city
        if ((other.message?.length ?: 0) > 0 && mayMerge(other) { message == null })
            message = other.message
        if ((other.description?.length ?: 0) > 0 && mayMerge(other) { description == null })
            description = other.description
        if ((other.extraInfo?.length ?: 0) > 0 && mayMerge(other) { extraInfo == null })
            extraInfo = other.extraInfo
        // The opening schedule is replaced as a whole, never combined entry by entry.
        if (other.openingTimeList.size > 0 && mayMerge(other) { openingTimeList.size == 0 }) {
            openingTimeList.clear()
            openingTimeList.addAll(other.openingTimeList)
        }
        if (!other.services.isNullOrEmpty() && mayMerge(other) { services.isNullOrEmpty() })
            services = other.services
        if (other.locationType != LocationType.onbekend && mayMerge(other) { locationType == LocationType.onbekend })
            locationType = other.locationType
        // A known state from a LUMI source always wins. A LUMI facility takes a non-LUMI state
        // only while its own is UNKNOWN. When neither side has a lumiId, the state is not merged.
        if (other.lumiId != null && other.open != OpeningState.UNKNOWN)       //LUMI only should overrule
            open = other.open
        if (lumiId != null && open == OpeningState.UNKNOWN && other.open != OpeningState.UNKNOWN)
            open = other.open
        if (isExtra)
            isExtra = other.isExtra
        // Children from the other facility are added, and they replace any existing child under
        // the same key.
        other.children.keys.forEach { id ->
            other.children[id]?.let { children[id] = it }
        }
        // The ids are copied last, so every mayMerge call above sees this object's own lumiId from
        // before the merge.
        other.lumiId?.let { lumiId = other.lumiId }
        other.veiligId?.let { veiligId = other.veiligId }
    }

    companion object {
        /**
         * Gives null when the name is missing. Example: "Centrum (Hoog)" becomes "Centrum, Hoog"
         * after the parenthesis rewrite.
         */
        fun fromLumiJSON(hub: Hub, json: JSONObject): FacilityInfo? {
            val fInfo = FacilityInfo(hub)
            JSoNHelper.get(json, JSoNField.NAME, null as String?)?.let {
                fInfo.name = it
                fInfo.name?.let { name ->
                    if (name.contains("Koestrt")) {
                        //Correct LUMI names
                        fInfo.name = name.replace("Koestrt", "Koestraat")
                    }
                }
                fInfo.name = fInfo.name?.replace(" (", ", ")?.replace(")", "")
                // A missing id becomes "-", which still counts as a lumiId and so gives this
                // facility LUMI priority.
                fInfo.lumiId = JSoNHelper.get(json, JSoNField.ID, "-")
                fInfo.address = JSoNHelper.get(json, JSoNField.ADDRESS, null as String?)
                // Without an address the cleaned name is used, and the city always comes from the
                // hub name.
                if (fInfo.address == null)
                    fInfo.address = fInfo.name
                fInfo.city = hub.name
                // A missing capacity defaults to 0, so together with the check below such a
                // facility starts CLOSED.
                fInfo.capacity = JSoNHelper.get(json, JSoNField.CAPACITY, 0)
                // A capacity below 2 counts as closed
                if (fInfo.capacity < 2)
                    fInfo.open = OpeningState.CLOSED
                JSoNHelper.get(json, JSoNField.TIME, null as String?)?.let { time ->
                    fInfo.timeStamp = TimeUtil.parseTime(time, "yyyy-MM-dd HH:mm:ss")
                }
                fInfo.openingTimeList.clear()
                // Each entry is an array of a time text and a state text. Entries with an
                // unrecognised state are skipped via return@let, and a malformed entry is logged
                // while the loop goes on with the next one.
                JSoNHelper.get(json, JSoNField.OPENINGTIMES)?.let { array ->
                    for (i in 0 until array.length()) {
                        try {
                            array.getJSONArray(i)?.let { ev ->
                                JSoNHelper.get(ev, 0, null)?.let { time ->
                                    fInfo.openingTimeList.add(
                                        OpeningTime(
                                            TimeUtil.parseTime(time, "yyyy-MM-dd HH:mm:ss"),
                                            OpeningState.fromString(JSoNHelper.get(ev, 1, null))
                                                ?: return@let
                                        )
                                    )
                                }
                            }
                        } catch (e: JSONException) {
                            LLog.e("Could not read array from json object", e)
                        }
                    }
                }
                fInfo.latitude = JSoNHelper.get(json, JSoNField.LATITUDE, 0.0)
                fInfo.longitude = JSoNHelper.get(json, JSoNField.LONGITUDE, 0.0)
                return fInfo
            }
            return null
        }

        internal fun fromVeiligstallenJSON(hub: Hub, json: JSONObject): FacilityInfo? {
            val fInfo = FacilityInfo(hub)
            // Strips the generic prefix and rewrites separators and parentheses into commas;
            // without a name the factory gives null.
            fInfo.name = JSoNHelper.get(json, JSoNField.NAME, null as String?)
                ?.replace("Fietsenstalling ", "")
                ?.trim()
                ?.replace(" / ", ", ")
            fInfo.name = fInfo.name?.replace(" (", ", ")?.replace(")", "")
                ?.replace("Plein 44", "Plein 1944")
                ?.replace("e" + String(byteArrayOf(0xc2.toByte(), 0x9d.toByte()), Charsets.UTF_8), "ë")
            if (fInfo.name == null) return null
            fInfo.veiligId = JSoNHelper.get(json, JSoNField.ID.toVeiligStallen(), "-")
            // Text fields default to "" here rather than null; merge never copies empty strings,
            // so these do not overwrite data.
            fInfo.address = JSoNHelper.get(json, JSoNField.ADDRESS, "")
            fInfo.postalcode = JSoNHelper.get(json, JSoNField.POSTALCODE, "")
            fInfo.description = JSoNHelper.get(json, JSoNField.DESCRIPTION, "")
            fInfo.locationType =
                LocationType.fromString(JSoNHelper.get(json, JSoNField.LOCATIONTYPE, null as String?))
            fInfo.city = JSoNHelper.get(json, JSoNField.CITY, "")
            // Capacity defaults to 0, and the place counts default to -1 (unknown).
            fInfo.capacity = JSoNHelper.get(json, JSoNField.CAPACITY.toVeiligStallen(), 0)

            fInfo.occupiedPlaces =
                JSoNHelper.get(json, JSoNField.OCCUPIED_PLACES.toVeiligStallen(), -1)

            fInfo.freePlaces = JSoNHelper.get(json, JSoNField.FREE_PLACES.toVeiligStallen(), -1)
            // Applies the same clamp as parseVeiligStallenAvailibilityInfo: free places never
            // exceed capacity minus occupied.
            if (fInfo.occupiedPlaces != -1 && fInfo.capacity - fInfo.occupiedPlaces < fInfo.freePlaces) {
                fInfo.freePlaces = fInfo.capacity - fInfo.occupiedPlaces
            }
            fInfo.services = JSoNHelper.getStringArray(json, JSoNField.SERVICES.toVeiligStallen())
            fInfo.timeStamp = System.currentTimeMillis()
            // The opening-times object supplies openNow, optional extra info, and weekly periods
            // that are turned into concrete timestamps in the coming week.
            if (json.has(JSoNField.OPENINGTIMES.toVeiligStallen())) {
                try {
                    json.getJSONObject(JSoNField.OPENINGTIMES.toVeiligStallen())?.let { obj ->
                        fInfo.open = OpeningState.fromBoolean(JSoNHelper.get(obj, JSoNField.OPENNOW, false))
                        fInfo.extraInfo = JSoNHelper.get(obj, JSoNField.EXTRAINFO, null as String?)
                        fInfo.openingTimeList.clear()
                        if (obj.has(JSoNField.PERIODS.toVeiligStallen())) {
                            val periods = obj.getJSONArray(JSoNField.PERIODS.toVeiligStallen())
                            for (i in 0 until periods.length()) {
                                periods.getJSONObject(i)?.let { pr ->
                                    val date = Calendar.getInstance()
                                    // Calendar counts Sunday as 1, so subtracting 1 gives 0 for
                                    // Sunday through 6 for Saturday, the scale the day field is
                                    // compared on.
                                    val dayOfWeek = date[Calendar.DAY_OF_WEEK] - 1
                                    JSoNHelper.getObj(pr, JSoNField.OPEN)?.let { o ->
                                        val day = JSoNHelper.get(o, JSoNField.DAY, -1)
                                        val time = JSoNHelper.get(o, JSoNField.TIME, null as String?)
                                        try {
                                            // time is given as hhmm
                                            val open =
                                                Integer.valueOf(time)
                                            val m = open % 100
                                            val h = open / 100
                                            date.timeInMillis =
                                                System.currentTimeMillis() + ((day + 7 - dayOfWeek) % 7) * (24L * 60L * 60L * 1000L)
                                            // Keeps the shifted date and replaces the clock time
                                            // with h:m:00.
                                            date.set(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DATE], h, m, 0)
                                            fInfo.openingTimeList.add(
                                                OpeningTime(
                                                    date.timeInMillis,
                                                    OpeningState.OPEN
                                                )
                                            )
                                        } catch (e: NumberFormatException) {
                                            LLog.d("Could not convert $time to integer")
                                        }
                                    }
                                    // Closing times are placed the same way as opening times, with
                                    // the same day offset.
                                    JSoNHelper.getObj(pr, JSoNField.CLOSE)?.let { obj2 ->
                                        val day = JSoNHelper.get(obj2, JSoNField.DAY, -1)
                                        val time =
                                            JSoNHelper.get(obj2, JSoNField.TIME, null as String?)
                                        try {
                                            val close =
                                                Integer.valueOf(time)
                                            val m = close % 100
                                            val h = close / 100
                                            date.timeInMillis =
                                                System.currentTimeMillis() + (((day + 7 - dayOfWeek) % 7) * (24L * 60 * 60 * 1000))
                                            date[date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DATE], h] = m
                                            fInfo.openingTimeList.add(
                                                OpeningTime(
                                                    date.timeInMillis,
                                                    OpeningState.CLOSED
                                                )
                                            )
                                        } catch (e: NumberFormatException) {
                                            LLog.d("Could not convert $time to integer")
                                        }
                                    }
                                }
                            }
                            // The comparator returns only the sign of the difference, scaled: a
                            // difference of 0 gives 0, 1 gives 5, and -1000 gives -9. This sorts
                            // the list by ascending time without overflowing an Int on large
                            // millisecond gaps.
                            Collections.sort(
                                fInfo.openingTimeList
                            ) { o1, o2 ->
                                (10 * (o1.time - o2.time) / (1 + Math.abs(o1.time - o2.time))).toInt()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // The failure is only logged; fields already set, including opening times
                    // parsed so far, keep their values.
                    LLog.d("Could not retrieve opening times from json object")
                }
            }
            // Missing coordinates stay 0.0, which merge and other callers treat as unknown.
            fInfo.latitude = JSoNHelper.get(json, JSoNField.LATITUDE.toVeiligStallen(), 0.0)
            fInfo.longitude = JSoNHelper.get(json, JSoNField.LONGITUDE.toVeiligStallen(), 0.0)
            return fInfo
        }
    }
}

/*
 * Process-wide singleton that loads static configuration from four JSON files when it is first
 * used: countries, sources, hubs and websites. Each file becomes an empty array when getFile
 * returns null or when parsing throws JsonParseException or NumberFormatException; other
 * exceptions propagate. The lookups scan these arrays to find the favorite hub, a source's host, a
 * website, or a live map URL built from a source, a site and a hub's API key. close/open and
 * pause/resume forward lifecycle events to every hub's facilities and to the GPS device.
 */
package com.fenvito.cycletrack.model

import com.google.gson.JsonParseException
import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.extensions.getFile
import com.fenvito.cycletrack.extensions.globalGson
import com.fenvito.cycletrack.preferences.PreferenceKey
import com.fenvito.cycletrack.sensors.GpsDevice
import com.fenvito.util.logging.LLog

object Model {

    /**
     * Maps a lowercase name key to a drawable resource id; an Owner's id such as "apeldoorn" has
     * this form.
     */
    val drawableMap: Map<String, Int> = mapOf(
        "apeldoorn" to R.drawable.apeldoorn_fietsstad_kort,
        "maastricht" to R.drawable.maastricht,
        "nijmegen" to R.drawable.nijmegen,
        "utrecht" to R.drawable.utrecht
        )

    /**
     * A missing file gives an empty array through the elvis operator, so callers never see null
     * here.
     */
    var countries: Array<Country> = try {
        getFile("countries.json")
            ?.let { globalGson.fromJson(it, Array<Country>::class.java) }
            ?: emptyArray()
    } catch (e: JsonParseException) {
        LLog.e("JSON from countries.json Could not be parsed", e)
        emptyArray()
    } catch (e: NumberFormatException) {
        LLog.e("Number format exception interpreting countries.json", e)
        emptyArray()
    }

    private var sources: Array<Source> = try {
        getFile("sources.json")
            ?.let { globalGson.fromJson(it, Array<Source>::class.java) }
            ?: emptyArray()
    } catch (e: JsonParseException) {
        LLog.e("JSON from sources.json Could not be parsed", e)
        emptyArray()
    } catch (e: NumberFormatException) {
        LLog.e("Number format exception interpreting sources.json", e)
        emptyArray()
    }

    var hubs: Array<Hub> = try {
        getFile("hubs.json")
            ?.let { globalGson.fromJson(it, Array<Hub>::class.java) }
            ?: emptyArray()
    } catch (e: JsonParseException) {
        LLog.e("JSON from hubs.json Could not be parsed", e)
        emptyArray()
    } catch (e: NumberFormatException) {
        LLog.e("Number format exception interpreting hubs.json", e)
        emptyArray()
    }

    private var sites: Array<WebSite> = try {
        getFile("websites.json")
            ?.let { globalGson.fromJson(it, Array<WebSite>::class.java) }
            ?: emptyArray()
    } catch (e: JsonParseException) {
        LLog.e("JSON from websites.json Could not be parsed", e)
        emptyArray()
    } catch (e: NumberFormatException) {
        LLog.e("Number format exception interpreting websites.json", e)
        emptyArray()
    }

    /**
     * The reified type parameter lets Array<T>::class.java name the concrete array class that Gson
     * must build; the fallbacks match the property initializers above.
     */
    private inline fun <reified T>get(fileName: String) : Array<T> = try {
        getFile(fileName)
            ?.let { globalGson.fromJson(it, Array<T>::class.java) } ?: emptyArray()
    } catch (e: JsonParseException) {
        LLog.e("JSON from $fileName Could not be parsed", e)
        emptyArray()
    } catch (e: NumberFormatException) {
        LLog.e("Number format exception interpreting $fileName", e)
        emptyArray()
    }


    /**
     * Evaluated again on every access with a linear scan over hubs; null when the stored
     * preference matches no hub id.
     */
    val favoriteHub: Hub?
        get() {
            val favoriteId = PreferenceKey.FAVORITE_HUB.string
            for (hub in hubs) {
                if (favoriteId == hub.id) return hub
            }
            return null
        }

    /**
     * Returns the first source of the given type in file order; later duplicates are ignored.
     */
    private fun getSourceByType(sourceType: SourceType): Source? {
        for (source in sources) {
            if (source.type == sourceType) return source
        }
        return null
    }

    /**
     * Returns null both when no source has this type and when the matching source has no url.
     */
    fun getHostByType(sourceType: SourceType): String? {
        for (source in sources) {
            if (source.type == sourceType) return source.url
        }
        return null
    }

    /**
     * lumiGroup has the form "<lumiOwnerId>-<lumiId>", so a site with lumiOwnerId 12 and lumiId 3
     * matches "12-3". The URL is built only if the LUMI source, its url, the site and the hub's
     * LUMI apiKey all exist; any missing one gives null.
     */
    fun getLiveMapUrl(hub: Hub, lumiGroup: String?): String? {
        if (lumiGroup == null) {
            return null
        }
        val source = getSourceByType(SourceType.LUMI) ?: return null
        val baseUrl = source.url ?: return null
        var site: WebSite? = null
        for (site1 in sites) {
            val lumiGrp: String = site1.lumiOwnerId.toString() + '-' + site1.lumiId.toString()
            if (lumiGrp == lumiGroup) {
                site = site1
                break
            }
        }
        if (site == null) return null
        val apiKey = hub.getSourceByType(SourceType.LUMI)?.apiKey ?: return null
        // The group parameter joins the same two ids with a comma, so "12-3" becomes group=12,3.
        return "$baseUrl?owner=${site.owner}&facility=${site.liveMapName}&group=${site.lumiOwnerId},${site.lumiId}&apiKey=$apiKey"
    }

    /**
     * Uses the same "<lumiOwnerId>-<lumiId>" matching as getLiveMapUrl, but needs no source or
     * hub.
     */
    fun getWebSite(lumiGroup: String?): String? {
        if (lumiGroup == null) {
            return null
        }
        var site: WebSite? = null
        for (site1 in sites) {
            val lumiGrp: String = site1.lumiOwnerId.toString() + '-' + site1.lumiId.toString()
            if (lumiGrp == lumiGroup) {
                site = site1
                break
            }
        }
        return site?.url
    }

    /**
     * Closes each hub's facilities first, then stops the shared FacilitiesModel instance.
     */
    fun close() {
        for (hub in hubs) {
            hub.facilities.close()
        }
        FacilitiesModel.stopInstance()
    }

    /**
     * Starts every hub's facilities again after close().
     */
    fun open() {
        // Only reopens each hub's facilities; FacilitiesModel is not touched here.
        for (hub in hubs) {
            hub.facilities.open()
        }
    }
    fun pause() {
        // Pause and resume act only on the GpsDevice singleton, not on hubs.
        GpsDevice.getInstance().pause()
    }
    fun resume() {
        GpsDevice.getInstance().resume()
    }
}

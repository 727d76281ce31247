/*
 * Gson deserializer that turns one JSON object into a Hub. Optional scalar fields and six ARGB
 * colors get fixed defaults, and the "sources" and "blacklist" arrays become typed arrays. The
 * "id" field, and each source's "type", "facilityUrl" and "dataUrl", are read with no null check,
 * so a missing key raises an exception instead of taking a default.
 */
package com.fenvito.cycletrack.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.fenvito.cycletrack.extensions.hexToIntOr
import java.lang.reflect.Type
import java.util.Locale

class HubDeserializer : JsonDeserializer<Hub> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Hub {
        // A null element fails here with JsonParseException; a non-object element fails inside
        // Gson's asJsonObject.
        val jsonObject = json?.asJsonObject ?: throw JsonParseException("Empty json")

        val id = jsonObject.get("id").asString
        // When "lumiId" is absent it becomes -1, and other missing scalars likewise take the
        // literal defaults on these lines.
        val lumiId: Int = jsonObject.get("lumiId")?.asInt ?: -1
        val name: String = jsonObject.get("name")?.asString ?: "unknown"
        val imageUrl: String? = jsonObject.get("imageUrl")?.asString
        val logoBicycle: Boolean = jsonObject.get("logoBicycle")?.asBoolean ?: false
        val latitude = jsonObject.get("latitude")?.asDouble ?: 0.0
        val longitude = jsonObject.get("longitude")?.asDouble ?: 0.0
        // Missing or unparsable colors fall back to fixed ARGB defaults.
        val colorBackgroundDisplay: Int = jsonObject.get("colorBackgroundDisplay")?.asString
            ?.let { it.hexToIntOr(0xfffc4f52.toInt()) } ?: 0xfffc4f52.toInt()
        // Each default is written as a Long literal and converted with toInt(), because hex values
        // above 0x7fffffff don't fit an Int; 0xffc0c0c1 becomes a negative Int carrying the same
        // ARGB bits.
        val colorBackgroundList: Int = jsonObject.get("colorBackgroundList")?.asString
            ?.let { it.hexToIntOr(0xffc0c0c1.toInt()) } ?: 0xffc0c0c1.toInt()
        val colorProgress: Int = jsonObject.get("colorProgress")?.asString
            ?.let { it.hexToIntOr(0xfffc4f52.toInt()) } ?: 0xfffc4f52.toInt()
        val colorProgressDark: Int = jsonObject.get("colorProgressDark")?.asString
            ?.let { it.hexToIntOr(0xff862223.toInt()) } ?: 0xff862223.toInt()
        val colorProgressLight: Int = jsonObject.get("colorProgressLight")?.asString
            ?.let { it.hexToIntOr(0xffff7e80.toInt()) } ?: 0xffff7e80.toInt()
        val colorFree: Int = jsonObject.get("colorFree")?.asString
            ?.let { it.hexToIntOr(0xff00ff00.toInt()) } ?: 0xff00ff00.toInt()

        val sourcesArray = jsonObject.get("sources")?.asJsonArray
        val sources = mutableListOf<SourceDetails>()
        if (sourcesArray != null) {
            for (i in 0 until sourcesArray.size()) {
                val sourceObject = sourcesArray.get(i).asJsonObject
                val typeString = sourceObject.get("type").asString
                // The type name matches an enum constant ignoring case, so "lumi" matches LUMI. An
                // unknown name falls back to the first declared SourceType instead of failing.
                val type = SourceType.values().find {
                    it.toString().lowercase(Locale.getDefault()) == typeString.lowercase(Locale.getDefault())
                } ?: SourceType.values()[0]
                val facilityUrl = sourceObject.get("facilityUrl").asString
                val dataUrl = sourceObject.get("dataUrl").asString
                // Only the API key may be missing, in which case it is null.
                val apiKey = sourceObject.get("apiKey")?.asString

                sources.add(SourceDetails(type, facilityUrl, dataUrl, apiKey))
            }
        }

        val blacklistArray = jsonObject.get("blacklist")?.asJsonArray
        val blacklist = mutableListOf<String>()
        if (blacklistArray != null) {
            for (i in 0 until blacklistArray.size()) {
                // Every blacklist element must be a JSON primitive readable as a string.
                blacklist.add(blacklistArray.get(i).asString)
            }
        }

        // Sources and blacklist entries keep the order they have in the JSON arrays.
        return Hub(
            id,
            lumiId,
            name,
            imageUrl,
            logoBicycle,
            latitude, longitude,
            colorBackgroundDisplay, colorBackgroundList,
            colorProgress, colorProgressDark, colorProgressLight, colorFree,
            blacklist.toTypedArray(),
            sources.toTypedArray()
        )
    }
}

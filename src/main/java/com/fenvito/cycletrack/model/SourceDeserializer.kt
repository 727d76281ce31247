/*
 * Turns a JSON object into a Source for Gson, matching its type string against SourceType names
 * regardless of case.
 */
package com.fenvito.cycletrack.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class SourceDeserializer: JsonDeserializer<Source> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Source {
        // A null element is rejected here, and a non-object element makes asJsonObject throw.
        val jsonObject = json?.asJsonObject ?: throw JsonParseException("Empty json")
        val typeString = jsonObject.get("type").asString
        // Unknown types fall back to the first source type
        val type = SourceType.values().find { it.toString().lowercase() == typeString.lowercase() } ?: SourceType.values()[0]
        // A missing name or url key makes get return null, so reading it as a string fails.
        val name = jsonObject.get("name").asString
        val url = jsonObject.get("url").asString
        return Source(
            type = type,
            name = name,
            url = url
        )
    }
}

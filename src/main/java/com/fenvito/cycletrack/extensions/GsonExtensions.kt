/*
 * Keeps one shared Gson set up with custom deserializers for Hub and Source, plus a reified helper
 * that parses a JSON string into a chosen type with it.
 */
package com.fenvito.cycletrack.extensions

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.fenvito.cycletrack.model.Hub
import com.fenvito.cycletrack.model.HubDeserializer
import com.fenvito.cycletrack.model.Source
import com.fenvito.cycletrack.model.SourceDeserializer

inline fun <reified T> String.fromJson(): T {
    // T::class.java carries no generic type arguments, so the target is taken as its raw class.
    return globalGson.fromJson<T>(this, T::class.java)
}

/**
 * Declared as var, so fromJson uses whichever instance is stored here when it runs.
 */
var globalGson: Gson = GsonBuilder().registerTypeAdapter(Hub::class.java, HubDeserializer()).registerTypeAdapter(Source::class.java, SourceDeserializer()).create()

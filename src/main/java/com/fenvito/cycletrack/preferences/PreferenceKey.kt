/*
 * Each constant wraps its stored label, default value, value class and flags in a
 * PreferenceKeyElements, and every typed getter and setter forwards to it. Only set(Int) passes
 * back the Boolean result; the other setters drop it.
 */
package com.fenvito.cycletrack.preferences

import com.fenvito.cycletrack.model.Owner
import com.fenvito.util.preferences.PreferenceKeyElements

/**
 * Central place where the preferences are stored and the getters/setters are created.
 */
enum class PreferenceKey(label: String, defaultValue : Any, valueClass : Class<*>, flags : Long = 0) {


  OWNER("owner_preference", "29", String::class.java),
  GPS_DISTANCE("gps_distance", 0.0 ,Double::class.java),
  ZOOM("zoomDouble", 10.0, Double::class.java),
  URL_PATH("url_path", "http://bikeparking.example", String::class.java),
  FAVORITE_PAGE("favorite_page", 0, Int::class.java),
  /**
   * The default comes from Owner.instance.id, which is read once when the enum is first loaded, so
   * Owner must be usable by then.
   */
  FAVORITE_HUB("favorite_hub", Owner.instance.id, String::class.java),


  ;

  private val elements = PreferenceKeyElements(label, defaultValue, valueClass, flags)


  val int get() = elements.getInt()

  val double get() = elements.getDouble()
  val long get() = elements.getLong()

  val isTrue get() = elements.getBoolean()

  val string: String get() = elements.getString()

  fun set(value : Int): Boolean = elements.set(value)
  fun set(value : String) { elements.set(value) }
  fun set(value : Double) { elements.set(value) }
  fun set(value : Boolean) { elements.set(value) }

  companion object {
    /**
     * Scans every constant in declaration order and returns the first whose stored label matches
     * exactly, or null when none does.
     */
    fun fromString(label: String): PreferenceKey? {
      for (key in PreferenceKey.values()) {
        if (key.elements.label == label) {
          return key
        }
      }
      return null
    }

  }

}

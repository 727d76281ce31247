/*
 * Holds a source's facility and data endpoints with an optional API key, which both getters append
 * as a query parameter.
 */
package com.fenvito.cycletrack.model

data class SourceDetails(
    val type: SourceType,
    val facilityUrl: String,
    val dataUrl: String,
    val apiKey: String?
) {
    /**
     * For example, dataUrl "x" with apiKey "k" gives "x?apiKey=k".
     */
    fun getDataUrlPlus(): String {
        return if (apiKey != null) {
            "$dataUrl?apiKey=$apiKey"
        } else {
            dataUrl
        }
    }

    fun getFacilityUrlPlus(): String {
        return if (apiKey != null) {
            "$facilityUrl?apiKey=$apiKey"
        } else {
            facilityUrl
        }
    }
}

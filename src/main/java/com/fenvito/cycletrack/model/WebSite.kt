/*
 * Immutable record of a site's two ids, name, owner, live map name and URL.
 */
package com.fenvito.cycletrack.model

data class WebSite(
    val lumiOwnerId: Int,
    val lumiId: Int,
    val name: String,
    val owner: String,
    val liveMapName: String,
    val url: String
)

package com.fenvito.cycletrack.model

/**
 * A country as countries.json gives it: its map image (an asset path) and the bounds that image
 * covers, on which OverviewFragment places the hubs.
 */
class Country(
    val imagePath: String?,
    val minLatitude: Double,
    val maxLatitude: Double,
    val minLongitude: Double,
    val maxLongitude: Double
)

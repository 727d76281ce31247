package com.fenvito.cycletrack.model

/**
 * A city hub as HubDeserializer reads it from hubs.json. Each hub owns the model that loads and
 * refreshes its facilities from its sources.
 */
class Hub(
    val id: String,
    val lumiId: Int,
    val name: String,
    val imageUrl: String?,
    val logoBicycle: Boolean,
    val latitude: Double,
    val longitude: Double,
    val colorBackgroundDisplay: Int,
    val colorBackgroundList: Int,
    val colorProgress: Int,
    val colorProgressDark: Int,
    val colorProgressLight: Int,
    val colorFree: Int,
    val blacklist: Array<String>,
    val sources: Array<SourceDetails>
) {
    /**
     * Each hub gets its own model, created together with the hub.
     */
    val facilities = FacilitiesModel(this)

    /**
     * When several sources share a type, the first in sources wins; null when none has that type.
     */
    fun getSourceByType(sourceType: SourceType): SourceDetails? = sources.firstOrNull { it.type == sourceType }

    fun isLumi() = getSourceByType(SourceType.LUMI) != null

    fun isVeiligStallen() = getSourceByType(SourceType.VEILIG) != null

    /**
     * Empty text when the hub has no source of that type.
     */
    fun getDataUrlByType(sourceType: SourceType): String = getSourceByType(sourceType)?.getDataUrlPlus() ?: ""

    fun getFacilityUrlByType(sourceType: SourceType): String =
        getSourceByType(sourceType)?.getFacilityUrlPlus() ?: ""

    /**
     * Exact, case-sensitive match; a null name never matches, since the blacklist holds no nulls.
     */
    fun isBlacklisted(facilityName: String?) = facilityName in blacklist
}

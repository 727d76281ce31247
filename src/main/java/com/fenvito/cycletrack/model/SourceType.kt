/*
 * Known source kinds, where LUMI is listed first and so is the deserializer's fallback for unknown
 * types.
 */
package com.fenvito.cycletrack.model

enum class SourceType {
    LUMI, VEILIG
}

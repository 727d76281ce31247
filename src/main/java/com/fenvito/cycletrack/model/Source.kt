/*
 * Immutable value holding a source's type, name and URL.
 */
package com.fenvito.cycletrack.model

data class Source(
    val type: SourceType,
    val name: String,
    val url: String
)

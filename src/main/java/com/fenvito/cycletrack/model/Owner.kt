/*
 * Enum of app variants. Each constant exposes fixed layout and feature flags through exhaustive
 * when expressions, so adding a constant requires a branch in every one. The active variant is
 * fixed by the companion's instance.
 */
package com.fenvito.cycletrack.model

import java.util.Locale

enum class Owner {
    UTRECHT, APELDOORN, FIETSPLEK;

    val pages
        get() = when(this) {
            UTRECHT, APELDOORN -> 2
            FIETSPLEK -> 3
        }

    val isSingleHub
        get() = when(this) {
            UTRECHT, APELDOORN -> true
            FIETSPLEK -> false
        }

    val isNavigationVisible
        get() = when(this) {
            UTRECHT, APELDOORN, FIETSPLEK -> false
        }

    val hasFavorite
        get() = when(this) {
            UTRECHT, APELDOORN -> false
            FIETSPLEK -> true
        }

    val hasShortMenu
        get() = when(this) {
            UTRECHT, APELDOORN, FIETSPLEK -> false
        }

    val useVeiligStallen
        get() = when(this) {
            UTRECHT -> false
            APELDOORN, FIETSPLEK -> true
        }
    /**
     * The lowercased constant name, e.g. "apeldoorn", produced with the default locale.
     */
    val id
        get() = toString().lowercase(Locale.getDefault())

    companion object  {
        // The active variant is hard-coded rather than read from configuration.
        val instance: Owner = APELDOORN
    }
}

/*
 * Lists the two actions a button can report: a click and a delete.
 */
package com.fenvito.cycletrack.extensions

enum class ButtonAction {
    CLICK,
    DELETE
}

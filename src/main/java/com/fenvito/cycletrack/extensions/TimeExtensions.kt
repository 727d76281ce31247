/*
 * Defines the number of milliseconds in one hour, 3,600,000.
 */
package com.fenvito.cycletrack.extensions

const val HOUR = 1000 * 60 * 60

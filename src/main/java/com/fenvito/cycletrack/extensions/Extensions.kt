/*
 * Extension helpers for resource lookup, number formatting, lenient string parsing, enum
 * conversion and density scaling. The resource helpers read the global app context and return a
 * placeholder value instead of throwing when there is no context.
 */
package com.fenvito.cycletrack.extensions

import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics

import com.fenvito.util.Globals
import com.fenvito.util.util.Format

import java.util.EnumSet

fun Int.getString(): String {
    // Without an app context, this returns "Unknown String " followed by the resource id.
    return Globals.getAppContext()?.getString(this) ?: "Unknown String $this"
}

fun Int.getString(vararg formatArgs: Any): String {
    return Globals.getAppContext()?.getString(this, *formatArgs) ?: "Unknown String $this"
}

fun Int.getColor(): Int {
    // Without an app context or resources, this falls back to an opaque grey.
    return Globals.getAppContext()?.resources?.getColored(this) ?: 0xFFAAAAAA.toInt()
}

fun Double.format(decimals: Int) : String {
    return Format.format(this, decimals)
}

fun Float.format(decimals: Int) : String {
    return Format.format(this.toDouble(), decimals)
}

fun String.toIntOr(default: Int = 0) : Int {
    return toIntOrNull() ?: default
}

fun String.toIntOr(func: (value: Int) -> Unit) {
    toIntOrNull()?.let { func(it) }
}

fun String.hexToIntOr(default: Int = 0) : Int {
    return try {
        // Every "0x" is removed and the rest is parsed as a base-16 Long, then cut down to an Int,
        // so "FFFFFFFF" gives -1. Empty or non-hex input gives the default.
        java.lang.Long.parseLong(this.replace("0x", ""), 16).toInt()
    } catch (e : NumberFormatException) {
        default
    }
}

fun String.toDoubleOr(default: Double = 0.0) : Double {
    return toDoubleOrNull() ?: default
}

fun String.sub(length: Int): String {
    // A string shorter than length is returned whole.
    return substring(0, Math.min(length, this.length))
}

inline fun <reified E : Enum<E>> enumSetOf() : EnumSet<E> {
    return EnumSet.noneOf(E::class.java)
}

val Int.dp2Px : Int
    get() = Math.round(this * (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))

/**
 * Wraps by modulo; for example, 5 with three constants gives the constant at index 2.
 */
inline fun <reified T : Enum<T>> Int.toEnum(): T = enumValues<T>()[this % enumValues<T>().size]

inline fun <reified T : Enum<T>> String.toEnum(): T = enumValues<T>()[0]

/**
 * func runs only when a constant's name matches exactly, case included.
 */
inline fun <reified T : Enum<T>> String.toEnum(func: (value: T) -> Unit) { enumValues<T>().firstOrNull { it.name == this }?.let { func(it) } }

fun Resources.getColored(color: Int): Int {
    // API 23 and above use the overload that takes a theme, passing null.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) this.getColor(color, null) else this.getColor(color)
}

fun randomInt(maxPlus1: Int): Int {
    // Returns a value from 0 up to maxPlus1 - 1.
    return (maxPlus1 * 1.0 * Math.random()).toInt()
}

/**
 * The ▾ char
 */
const val downArrow = '\u25be'

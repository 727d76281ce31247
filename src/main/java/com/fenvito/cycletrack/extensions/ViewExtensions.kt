/*
 * Extension helpers for launching activities by reified type, toggling view visibility, treating a
 * list of views as a group where one is shown at a time, reading window coordinates, parsing
 * numbers from text fields and hiding the soft keyboard. Every list helper except setBold works
 * through the `visible` property, so "shown" means VISIBLE and "hidden" means GONE throughout.
 */
package com.fenvito.cycletrack.extensions

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

/**
 * T is reified, so T::class.java names the target activity without passing a Class; that requires
 * the function to be inline.
 */
inline fun <reified T : Activity> Activity.startActivity() {
    startActivity(Intent(this, T::class.java))
}

inline fun <reified T : Activity> Activity.startActivity(requestCode: Int) {
    startActivityForResult(Intent(this, T::class.java), requestCode)
}

/**
 * The block runs on the new Intent before launch, so any extras or flags it sets travel with it.
 */
inline fun <reified T : Activity> Activity.startActivity(func: Intent.() -> Unit) {
    val intent = Intent(this, T::class.java)
    intent.func()
    startActivity(intent)
}

inline fun <reified T : Activity> Activity.startActivity(requestCode: Int, func: Intent.() -> Unit) {
    val intent = Intent(this, T::class.java)
    intent.func()
    startActivityForResult(intent, requestCode)
}

/**
 * Setting false uses GONE rather than INVISIBLE, so the view also gives up its layout space; an
 * INVISIBLE view reads as false here.
 */
var View.visible: Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        this.visibility = if (value) View.VISIBLE else View.GONE
    }

var View.invisible: Boolean
    get() = this.visibility == View.INVISIBLE
    set(value) {
        // Setting false always makes the view VISIBLE, even if it was GONE before.
        this.visibility = if (value) View.INVISIBLE else View.VISIBLE
    }

/**
 * Reading gives the index of the first visible view, or -1 if none is. Setting shows only that
 * index and hides the rest, so an out-of-range value such as -1 hides every view.
 */
var List<View>.visibleIndex: Int
    get() {
        for ((i, r) in withIndex()) {
            if (r.visible) return i
        }
        return -1
    }
    set(value) {
        for ((i, r) in withIndex()) {
            r.visible = i == value
        }
    }

/**
 * true shows the first view and hides the others; false shows the last. For three views with
 * false, index 2 is shown and 0 and 1 are GONE. An empty list throws NoSuchElementException from
 * first() or last().
 */
fun <T : View> List<T>.setVisible(first: Boolean) {
    if (first) {
        this.first().visible = true
        forEachIndexed { i, item ->
            if (i > 0) {
                item.visible = false
            }
        }
    } else {
        this.last().visible = true
        forEachIndexed { i, item ->
            if (i < this.size - 1) {
                item.visible = false
            }
        }
    }
}


fun <T : View> List<T>.setVisible(value: Int) {
    forEachIndexed { i, item ->
        item.visible = i == value
    }
}

fun <T : TextView> List<T>.setBold(value: Int) {
    forEachIndexed { i, item ->
        if (i == value) {
            // A null typeface keeps the view's current family and changes only the style.
            item.setTypeface(null, Typeface.BOLD)
        } else {
            item.setTypeface(null, Typeface.NORMAL)
        }
    }
}

fun <T : View> List<T>.getVisible(): Int {
    for ((i, r) in withIndex()) {
        if (r.visible) return i
    }
    return -1
}

/**
 * The view's top-left corner in window coordinates as (x, y); getLocationInWindow fills the
 * two-element array.
 */
val View.xy: Pair<Int, Int>
    get() {
        val loc = IntArray(2);
        this.getLocationInWindow(loc);
        return Pair(loc[0], loc[1]);
    }

/**
 * Empty or non-numeric text throws NumberFormatException and yields defaultValue, so "abc" gives
 * 0.0.
 */
fun EditText.toDouble(defaultValue: Double = 0.0): Double {
    return try {
        text.toString().toDouble()
    } catch (nfe: NumberFormatException) {
        defaultValue
    }
}

fun EditText.toInt(defaultValue: Int = 0): Int {
    return try {
        text.toString().toInt()
    } catch (nfe: NumberFormatException) {
        defaultValue
    }
}

fun Activity.hideSoftKeyboard(v: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flag 0 hides the keyboard unconditionally; the view only supplies the window token.
    inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
}

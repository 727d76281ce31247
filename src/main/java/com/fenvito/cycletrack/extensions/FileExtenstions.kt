/*
 * Reads a text asset into a string through the global app context. It returns null when there is
 * no context, and it shows a short toast and returns null when reading fails.
 */
package com.fenvito.cycletrack.extensions

import android.widget.Toast

import com.fenvito.cycletrack.R
import com.fenvito.util.Globals

import java.io.BufferedReader
import java.io.InputStreamReader

fun getFile(fileName : String): String? {
    val context = Globals.getAppContext() ?: return null
    var input: BufferedReader? = null
    try {
        val assetManager = context.assets
        input = BufferedReader(InputStreamReader(assetManager?.open(fileName)))
        val content = StringBuilder()

        var line = input.readLine()

        while (line != null) {
            // Each line is stored with "\n" after it, so the result always ends with a newline.
            content.append(line).append("\n")
            line = input.readLine()
        }
        return content.toString()
    } catch (e: Exception) {
        Toast.makeText(context, R.string.couldNotRead.getString(fileName), Toast.LENGTH_SHORT).show()
    } finally {
        // The reader is closed on both success and failure.
        input?.close()
    }
    return null
}

package com.fenvito.cycletrack.dialog

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageInfo
import android.view.Gravity
import android.widget.TextView

import com.fenvito.cycletrack.R

/**
 * Shows the app's name and version while the app starts; CycleMainActivity dismisses it.
 */
class SplashDialog(activity: Activity, packageInfo: PackageInfo?) : Dialog(activity) {
    init {
        setContentView(TextView(activity).apply {
            // Without package info or a version name only the app name shows; otherwise the
            // version goes on a second line.
            text = activity.getString(R.string.app_name) + (packageInfo?.versionName?.let { "\n$it" } ?: "")
            gravity = Gravity.CENTER
            textSize = 24f
            // setPadding takes pixels, not dp.
            setPadding(48, 48, 48, 48)
        })
    }
}

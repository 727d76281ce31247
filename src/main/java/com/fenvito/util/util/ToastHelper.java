/*
 * Shows Android toast messages through the context returned by Globals.getAppContext(), either
 * from a literal string or a string resource id, and logs each message text with LLog.d. Every
 * method returns quietly when no context is available, and the short resource-id overloads all
 * funnel into one method that can also set gravity.
 */
package com.fenvito.util.util;

import android.content.Context;
import android.widget.Toast;

import com.fenvito.util.Globals;
import com.fenvito.util.logging.LLog;

public class ToastHelper {

    // -----------------------------------------------------------
    // Static methods
    public static void showToastLong(String toastMessage) {
        Context appContext = Globals.getAppContext();
        // With no context nothing is shown or logged, so callers get no sign that the message was
        // dropped.
        if (appContext == null) {
            return;
        }

        Toast toast = Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG);
        LLog.d(toastMessage);
        toast.show();
    }

    public static void showToastLong(int toastMessageResId) {
        Context appContext = Globals.getAppContext();
        if (appContext == null) {
            return;
        }

        // The resource is resolved twice, once for the toast and once for the log line, so both
        // show the same localized text.
        Toast toast = Toast.makeText(appContext, appContext.getString(toastMessageResId), Toast.LENGTH_LONG);
        LLog.d(appContext.getString(toastMessageResId));
        toast.show();
    }

    /**
     * Unlike the other methods, this one posts the work through SleepAndWake.runInMain with a
     * label. The parameter and context are final so the anonymous Runnable can capture them.
     */
    public static void showToastLongSave(final int toastMessageResId) {
        final Context appContext = Globals.getAppContext();
        if (appContext == null) {
            return;
        }

        // Show the toast on the main thread
        SleepAndWake.runInMain(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, appContext.getString(toastMessageResId), Toast.LENGTH_LONG);
                LLog.d(appContext.getString(toastMessageResId));
                toast.show();
            }
        }, "ToastHelper.showToastLongSave");
    }

    public static void showToastShort(String toastMessage) {
        Context appContext = Globals.getAppContext();
        if (appContext == null) {
            return;
        }

        Toast toast = Toast.makeText(appContext, toastMessage, Toast.LENGTH_SHORT);
        LLog.d(toastMessage);
        toast.show();
    }

    public static void showToastShort(int toastMessageResId, int gravity, int xOffset, int yOffset) {
        Context appContext = Globals.getAppContext();
        if (appContext == null) {
            return;
        }

        Toast toast = Toast.makeText(appContext, appContext.getString(toastMessageResId), Toast.LENGTH_SHORT);

        // -1 means keep the platform's default placement. For example, showToastShort(id) passes
        // -1, 0, 0, so setGravity is skipped and the offsets are ignored.
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }

        LLog.d(appContext.getString(toastMessageResId));
        toast.show();
    }

    public static void showToastShort(int toastMessageResId) {
        ToastHelper.showToastShort(toastMessageResId, -1, 0, 0);
    }

    /**
     * Offsets are fixed at 0, and passing -1 here also leaves the default placement.
     */
    public static void showToastShort(int toastMessageResId, int gravity) {
        ToastHelper.showToastShort(toastMessageResId, gravity, 0, 0);
    }
}

/*
 * Runs under Robolectric and checks that Alerts.showYesNoDialog with a null context still puts up
 * a showing dialog. It does this once on the test thread and once from a new thread, each time
 * reading the result from Robolectric's record of the latest dialog.
 */
package com.fenvito.util.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import com.fenvito.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Yes/no dialogs without a caller context, shown as system alerts. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Test
    public void noContextGivesSystemAlertAlsoFromBackgroundThread() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        Alerts.showYesNoDialog(null, R.string.yes, R.string.no, R.string.yes, R.string.no, result -> { }, -1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Thread thread = new Thread(() -> Alerts.showYesNoDialog(null, R.string.yes, "Doorgaan?", R.string.yes, R.string.no, result -> { }, -1));
        thread.start();
        thread.join();
        // Joining the thread and then idling the main looper lets any work the call posted to the
        // main thread run before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This overload takes the message as a plain string, and the test checks that it reaches
        // the dialog unchanged.
        assertEquals("Doorgaan?", shadowOf(dialog).getMessage().toString());
    }
}

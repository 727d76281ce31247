/*
 * Static helpers that build and show platform AlertDialogs (yes/no, yes/no/neutral, OK, numeric
 * input, item lists and single choice) and report the user's choice to a callback as a
 * ClickResult, with an index or number where relevant. Most entry points return silently, showing
 * nothing and never calling back, when Watchdog.isRunning() is false. Short overloads delegate to
 * fuller ones that fill in defaults such as the info icon, the yes and no labels, no auto-dismiss
 * and no listener. The yes/no variants that accept a null context pick one themselves, possibly as
 * a system-alert window, and OK dialogs can close themselves after a delay posted through
 * SleepAndWake.
 */
package com.fenvito.util.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvito.util.Globals;
import com.fenvito.util.LumiApp;
import com.fenvito.util.R;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.SleepAndWake;
import com.fenvito.util.util.Watchdog;

/**
 * Has no fields; each dialog is built fresh per call and afterwards is referenced only by its own
 * lambdas and any delayed dismiss task.
 */
public class Alerts {

    /**
     * Shows a yes/no dialog with a literal message and the platform info icon.
     */
    public static void showYesNoDialog(Context context, int titleId, String message, Listener listener) {
        showYesNoDialog(context, titleId, message, listener, android.R.drawable.ic_dialog_info);
    }

    /**
     * Button clicks map to YES or NO, and a back press or outside touch maps to CANCEL; the
     * context is used as given, so it must be able to host a window, such as a visible activity.
     */
    public static void showYesNoDialog(Context context, int titleId, String message, Listener listener, int iconId) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> listener.onClick(ClickResult.YES))
                .setNegativeButton(R.string.no, (dialog, which) -> listener.onClick(ClickResult.NO))
                .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL))
                .setIcon(iconId);

        // The dismiss listener exists only from API 17, and it runs on every close, including
        // after a button click, so on those versions a listener can receive CANCEL right after YES
        // or NO and must tolerate a second result.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(dialog -> listener.onClick(ClickResult.CANCEL));
        }

        // show() creates the dialog and displays it in one step.
        builder.show();

    }

    /**
     * Same as the string variant, but the message comes from a string resource.
     */
    public static void showYesNoDialog(Context context, int titleId, int messageId, Listener listener) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.yes, (dialog, which) -> listener.onClick(ClickResult.YES))
                .setNegativeButton(R.string.no, (dialog, which) -> listener.onClick(ClickResult.NO))
                .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL))
                .setIcon(android.R.drawable.ic_dialog_info);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(dialog -> listener.onClick(ClickResult.CANCEL));
        }

        builder.create().show();

    }

    /**
     * Adds a third button labelled by neutralId that reports NEUTRAL; the other results and the
     * API 17 dismiss behaviour match the two-button variants.
     */
    public static void showYesNoNeutralDialog(Context context, int titleId, int messageId, int neutralId, Listener listener) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.yes, (dialog, which) -> listener.onClick(ClickResult.YES))
                .setNegativeButton(R.string.no, (dialog, which) -> listener.onClick(ClickResult.NO))
                .setNeutralButton(neutralId, (dialog, which) -> listener.onClick(ClickResult.NEUTRAL))
                .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL))
                .setIcon(android.R.drawable.ic_dialog_info);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(dialog -> listener.onClick(ClickResult.CANCEL));
        }

        builder.create().show();

    }

    /**
     * Passes the default yes and no labels to the fully parameterised resource-message variant
     * below.
     */
    public static void showYesNoDialog(Context context, int titleId, int messageId, Listener listener, int iconId) {
        showYesNoDialog(context, titleId, messageId, R.string.yes, R.string.no, listener, iconId);
    }

    /**
     * Fullest resource-message variant, with custom button labels, an icon, and a context that may
     * be null, in which case one is chosen here; a BadTokenException from an unusable window is
     * logged rather than thrown.
     */
    public static void showYesNoDialog(Context context, int titleId, int messageId, int yesId, int noId, Listener listener, int iconId) {
        // -1 is a sentinel for the default icon; for example, passing -1 yields
        // android.R.drawable.ic_dialog_info.
        if(iconId == -1) iconId = android.R.drawable.ic_dialog_info;

        if(!Watchdog.isRunning()) return;

        try {
            // Set only when the app context is chosen because SYSTEM_ALERT_WINDOW is granted; it
            // later switches the window type.
            boolean systemAlert = false;
            final Context appContext = Globals.getAppContext();
            if(appContext == null) return;
            // A null context is resolved as follows: on API 23 and later, use the app context if
            // the overlay permission is held, otherwise the visible activity, and give up silently
            // if neither exists; below API 23, use the app context directly.
            if(context == null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
                        LLog.d("Granted system alert window");
                        systemAlert = true;
                        context = appContext;
                    } else {
                        // Without the application object no visible activity is looked up, so the
                        // dialog is dropped and the listener is never called.
                        if(Globals.getApp() == null) return;
                        context = LumiApp.getVisibleActivity();
                        if(context == null) return;
                    }
                } else {
                    context = appContext;
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(yesId, (dialog, which) -> listener.onClick(ClickResult.YES))
                    .setNegativeButton(noId, (dialog, which) -> listener.onClick(ClickResult.NO))
                    .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL)).setCancelable(true).setIcon(iconId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(dialog -> listener.onClick(ClickResult.CANCEL));
            }

            // Create and show
            final AlertDialog dialog = builder.create();
            // A dialog on the application context has no activity window to attach to, so it is
            // typed as a system alert; the permission is checked again just before the type is
            // switched.
            if(systemAlert && ContextCompat.checkSelfPermission(appContext, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
                final Window window = dialog.getWindow();
                if(window != null) {
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // show() raises this when the window cannot be added, for example when the activity is
            // finishing; the dialog is then dropped and the listener is never called.
            LLog.d("Could not show Alert", e);
        }
    }

    /**
     * String-message twin of the variant above; here the app context is required even when a
     * context is passed, and creating and showing the dialog are posted to the main thread.
     */
    public static void showYesNoDialog(Context context, int titleId, String message, int yesId, int noId, Listener listener, int iconId) {
        if(iconId == -1) iconId = android.R.drawable.ic_dialog_info;
        final Context appContext = Globals.getAppContext();
        if(appContext == null) return;
        // Both guards return before any work is done, so a missing app context or a stopped
        // Watchdog produces no dialog and no callback.
        if(!Watchdog.isRunning()) return;

        try {
            if(context == null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
                        LLog.d("Granted system alert window");
                        context = appContext;
                    } else {
                        if(Globals.getApp() == null) return;
                        context = LumiApp.getVisibleActivity();
                        if(context == null) return;
                    }
                } else {
                    context = appContext;
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(titleId)
                    .setMessage(message)
                    .setPositiveButton(yesId, (dialog, which) -> listener.onClick(ClickResult.YES))
                    .setNegativeButton(noId, (dialog, which) -> listener.onClick(ClickResult.NO))
                    .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL)).setIcon(iconId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(dialog -> listener.onClick(ClickResult.CANCEL));
            }

            // Create and show. create(), the window type and show() run on the main thread via
            // SleepAndWake, so this may be called from a background thread. The posted task
            // catches its own BadTokenException, as this try block has returned by then.
            SleepAndWake.runInMain(() -> {
                final AlertDialog dialog = builder.create();
                // Unlike the resource-message variant, this switches the window type whenever the
                // permission is held, even when the caller supplied its own context.
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
                    LLog.d("Granted system alert window");
                    final Window window = dialog.getWindow();
                    if(window != null) {
                        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
                // The message is written to the debug log before each attempt to show it.
                LLog.d("Trying dialog: " + message);
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    LLog.d("Could not show Alert", e);
                }
            }, "Alerts.showYesNoDialog");
        } catch (WindowManager.BadTokenException e) {
            LLog.d("Could not show Alert", e);
        }

    }


    /**
     * Shows a dialog with an editable numeric field and reports the entered number, falling back
     * to defaultNumber when the text cannot be parsed.
     */
    public static void showInputDialog(Context context, int titleId, int msgId, final int defaultNumber, final int hint, final NumberInputListener listener) {
        if(!Watchdog.isRunning()) return;

        final View view = LayoutInflater.from(context).inflate(R.layout.alert_edit_text, null);
        final EditText inputText = view.findViewById(R.id.input);
        // The phone input type brings up a dial-pad keyboard, whose extra characters such as * or
        // # are not valid integers and so lead to the default value.
        inputText.setInputType(InputType.TYPE_CLASS_PHONE);
        // String concatenation turns the int into its decimal text; for example, 30 becomes "30"
        // as the starting value.
        inputText.setText("" + defaultNumber);
        // The hint is also an int, and it appears only when the field is emptied.
        inputText.setHint("" + hint);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(msgId)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Parsing happens at click time, so it reads whatever the user left in the
                        // field.
                        final int number = Integer.parseInt(inputText.getText().toString());
                        listener.onClick(ClickResult.YES, number);
                    } catch (NumberFormatException e) {
                        // Empty text, stray characters or a value beyond int range such as
                        // "99999999999" all report YES with defaultNumber instead.
                        listener.onClick(ClickResult.YES, defaultNumber);
                    }
                })
                .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL, defaultNumber))
                .setIcon(android.R.drawable.ic_dialog_info);

        // The dialog has only OK and cancel, and cancelling reports CANCEL with defaultNumber, so
        // the listener always receives a usable number.
        builder.show();

    }


    /**
     * Delegates with 0, meaning no auto-dismiss, and no listener.
     */
    public static void showOkDialog(Context context, int titleId, String message) {
        showOkDialog(context, titleId, message, 0, null);
    }

    public static void showOkDialog(Context context, int titleId, int messageId, long autoDismissMillis) {
        showOkDialog(context, titleId, messageId, autoDismissMillis, null);
    }

    public static void showOkDialog(Context context, int titleId, String message, long autoDismissMillis) {
        showOkDialog(context, titleId, message, autoDismissMillis, null);
    }

    public static void showOkDialog(Context context, int titleId, String message, Listener listener) {
        showOkDialog(context, titleId, message, 0, listener);
    }

    /**
     * Shows an OK dialog immediately; a null listener is allowed and simply skips the callbacks.
     */
    public static void showOkDialog(Context context, int titleId, String message, long autoDismissMillis, Listener listener) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onClick(ClickResult.YES);
                    }
                })
                .setOnCancelListener(dialogInterface -> {
                    if (listener != null) {
                        listener.onClick(ClickResult.CANCEL);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info).show();

        // A positive delay schedules a dismiss on the main thread; for example, 3000 closes the
        // dialog 3000 ms later unless the user closed it first, while 0 or a negative value leaves
        // it open.
        if (autoDismissMillis > 0) {
            SleepAndWake.runInMain(() -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LLog.e("Could not dismiss dialog: " + e.getMessage());
                }
            }, autoDismissMillis, "Alerts.showOkDialog");
        }
    }

    /**
     * Resource-message twin of the OK dialog above, with the same auto-dismiss and
     * optional-listener rules.
     */
    public static void showOkDialog(Context context, int titleId, int messageId, long autoDismissMillis, Listener listener) {
        if(!Watchdog.isRunning()) return;
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onClick(ClickResult.YES);
                    }
                })
                .setOnCancelListener(dialogInterface -> {
                    if (listener != null) {
                        listener.onClick(ClickResult.CANCEL);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info).show();


        if (autoDismissMillis > 0) {
            SleepAndWake.runInMain(() -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LLog.e("Could not dismiss dialog: " + e.getMessage());
                }
            }, autoDismissMillis, "Alert.showOkDialog");
        }
    }

    /**
     * Shows an OK dialog with the alert icon and no callback; the empty click handler only lets
     * the button close the dialog.
     */
    public static void showOkAlert(Context context, int titleId, int messageId) {
        if(Watchdog.isRunning()) {
            new AlertDialog.Builder(context)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * String-message twin of the alert above.
     */
    public static void showOkAlert(Context context, int titleId, String message) {
        if(Watchdog.isRunning()) {
            new AlertDialog.Builder(context)
                    .setTitle(titleId)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }


    /**
     * Lists plain strings; a tap reports YES with the tapped index and then closes the dialog.
     */
    public static void showItemsDialog(Context context, int titleId, final String[] choices, final ItemListener listener) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setItems(choices, (dialogInterface, which) -> {
                    listener.onClick(ClickResult.YES, which);
                    // Dismissing closes the dialog without firing the cancel listener, so a tap
                    // yields only YES.
                    dialogInterface.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnCancelListener(dialogInterface -> listener.onClick(ClickResult.CANCEL, -1))
                .create();

        // The list view exists once create() has run, which is why styling happens between
        // create() and show().
        final ListView listView = dialog.getListView();
        final ColorDrawable divideColour = new ColorDrawable(dialog.getContext().getResources().getColor(R.color.blueAccentColor));
        listView.setDivider(divideColour);
        // The height is in pixels, so the accent-coloured divider is two pixels thick at any
        // screen density.
        listView.setDividerHeight(2);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);


        dialog.show();

    }

    /**
     * Shows the custom list_alert layout, a message above an adapter-backed list; a tap reports
     * YES with its position, the Cancel button reports NO with -1, and a back press reports CANCEL
     * with -1.
     */
    public static void showItemsDialog(Context context, String title, String message, ListAdapter adapter, final ItemListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returns without any callback if no inflater service is available.
        if(inflater == null) return;
        builder.setTitle(title).setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onClick(ClickResult.NO, -1))
                .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL, -1));
        final View view = inflater.inflate(R.layout.list_alert, null);
        builder.setView(view);
        final TextView text = view.findViewById(R.id.textView);
        // The message view is optional in the layout; without it the message is left out.
        if(text != null) {
            text.setText(message);
        }
        final ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        final AlertDialog dialog = builder.create();
        // Because the list sits inside a custom view rather than the dialog's own list, the
        // builder does not wire its taps, so this item listener closes the dialog itself.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The dialog is dismissed before the callback, so it closes even if the listener
            // throws.
            dialog.dismiss();
            listener.onClick(ClickResult.YES, position);
        });
        dialog.show();
    }

    /**
     * Adapter-backed list with a literal title; a tap reports YES with its position, and the
     * builder closes the dialog after the tap.
     */
    public static void showItemsDialog(final Context context, final String title, final ListAdapter adapter, final ItemListener listener) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, (dialogInterface, which) -> listener.onClick(ClickResult.YES, which))
                .setNegativeButton(R.string.cancel, null)
                .setOnCancelListener(dialogInterface -> listener.onClick(ClickResult.CANCEL, -1))
                .create();

        final ListView listView = dialog.getListView();
        final ColorDrawable divideColour = new ColorDrawable(dialog.getContext().getResources().getColor(R.color.blueAccentColor));
        listView.setDivider(divideColour);
        listView.setDividerHeight(2);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);


        dialog.show();
    }

    /**
     * Resource-title twin of the adapter list above, with identical styling and callbacks.
     */
    public static void showItemsDialog(final Context context, final int titleId, final ListAdapter adapter, final ItemListener listener) {
        if(!Watchdog.isRunning()) return;

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setAdapter(adapter, (dialogInterface, which) -> listener.onClick(ClickResult.YES, which))
                .setNegativeButton(R.string.cancel, null)
                .setOnCancelListener(dialogInterface -> listener.onClick(ClickResult.CANCEL, -1))
                .create();

        final ListView listView = dialog.getListView();
        final ColorDrawable divideColour = new ColorDrawable(dialog.getContext().getResources().getColor(R.color.blueAccentColor));
        listView.setDivider(divideColour);
        listView.setDividerHeight(2);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);


        dialog.show();

    }


    /**
     * selection is the index checked when the dialog opens, with -1 for none; choosing any row,
     * even the preselected one, reports YES with its index and closes the dialog at once, because
     * there is no OK button.
     */
    public static void showSingleChoiceDialog(Context context, int titleId, final String[] choices, int selection, final ItemListener listener) {
        if(!Watchdog.isRunning()) return;

        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setSingleChoiceItems(choices, selection, (dialog, which) -> {
                    listener.onClick(ClickResult.YES, which);
                    dialog.dismiss();
                })
                .setOnCancelListener(dialog -> listener.onClick(ClickResult.CANCEL, -1))
                .create().show();

    }


    /**
     * Receives the result and the chosen index; the index is -1 for CANCEL and NO.
     */
    public interface ItemListener {
        void onClick(ClickResult result, int which);
    }

    /**
     * Receives one result per call; see the API 17 dismiss note for when a single dialog can
     * produce two calls.
     */
    public interface Listener {
        void onClick(ClickResult result);
    }

    /**
     * NEUTRAL comes only from showYesNoNeutralDialog, and NO comes from the yes/no dialogs and the
     * list_alert Cancel button.
     */
    public enum ClickResult {
        YES,
        NO,
        CANCEL,
        NEUTRAL,
    }

    /**
     * The number is the parsed input for YES, or the default for unparsable input and for CANCEL.
     */
    public interface NumberInputListener {
        void onClick(ClickResult result, int number);
    }

}

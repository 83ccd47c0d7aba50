/*
 * Wraps one activity and runs every piece of UI work through its runOnUiThread, so the callers'
 * threads never touch views. Every dialog made here goes into a list so dismissAll can close them
 * together. Toasts and snackbars are not tracked. A single progress dialog is made lazily and
 * reused across showProgress calls until dismissAll drops it. The alert and confirm overloads
 * build an AlertDialog.Builder and all end in showDialog.
 */
package com.bridatra.logintc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.bridatra.logintc.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs, notices and snackbars for one activity. Every method may be called from any thread; the
 * UI work runs on the UI thread.
 */
public class UIUtils {

    /**
     * Each style holds a color resource id, which is resolved only when a snackbar is shown.
     */
    public enum SnackbarStyle {
        INFO(R.color.logintc_blue),
        WARNING(R.color.warning_orange);

        final int color;

        SnackbarStyle(int color) {
            this.color = color;
        }
    }

    private final Activity activity;
    /**
     * Read and written only inside runOnUiThread lambdas, so all access happens on the UI thread
     * and the list needs no locking. The same holds for progressDialog.
     */
    private final List<Dialog> dialogs = new ArrayList<Dialog>();
    private ProgressDialog progressDialog = null;

    public UIUtils(Activity activity) {
        this.activity = activity;
    }

    public void showProgress(final String message) {
        activity.runOnUiThread(() -> {
            // Made once and then reused. Later calls only change the message and show it again, so
            // two progress dialogs never stack.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                // Back and outside touches cannot close it, so only hideProgress or dismissAll do.
                progressDialog.setCancelable(false);
                dialogs.add(progressDialog);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        });
    }

    public void hideProgress() {
        activity.runOnUiThread(() -> {
            // The dialog is dismissed but kept for reuse. The null case covers hideProgress before
            // any showProgress, or after dismissAll.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }

    public void showAlert(String title, String message) {
        // With a null OK listener the button just closes the dialog and nothing is called back.
        showAlert(title, message, null, null);
    }

    public void showAlert(String title, String message, DialogInterface.OnClickListener onOk) {
        showAlert(title, message, onOk, null);
    }

    /**
     * OK cancels the dialog, so the cancel listener hears of every way the alert is closed.
     */
    public void showAlert(String title, String message, DialogInterface.OnCancelListener onCancel) {
        showAlert(title, message, (dialog, which) -> dialog.cancel(), onCancel);
    }

    public void showAlert(String title, String message, DialogInterface.OnClickListener onOk,
                          DialogInterface.OnCancelListener onCancel) {
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setOnCancelListener(onCancel));
    }

    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onYes) {
        showConfirmDialog(title, message, onYes, null);
    }

    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onYes,
                                  DialogInterface.OnClickListener onNo) {
        // The No label goes on the negative button and Yes on the positive, each with its
        // listener.
        showChoiceDialog(title, message, activity.getString(android.R.string.no), onNo,
                activity.getString(android.R.string.yes), onYes);
    }

    public void showChoiceDialog(String title, String message,
                                 String negativeLabel, DialogInterface.OnClickListener onNegative,
                                 String positiveLabel, DialogInterface.OnClickListener onPositive) {
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeLabel, onNegative)
                .setPositiveButton(positiveLabel, onPositive));
    }

    /**
     * Shows the text with the icon for the given time, then closes it and runs onClosed.
     */
    public void showTimedNotice(final int text, final int icon, final int millis, final Runnable onClosed) {
        activity.runOnUiThread(() -> {
            // Not cancelable, so only the timer below closes it and onClosed runs exactly once per
            // notice.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(icon)
                    .setTitle(text)
                    .setCancelable(false)
                    .create();
            dialogs.add(dialog);
            dialog.show();
            // The delay counts from when the dialog is shown on the UI thread. onClosed runs on
            // the main looper after the dismiss and must be non-null.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                dialog.dismiss();
                onClosed.run();
            }, millis);
        });
    }

    public void showMessage(final String message) {
        // LENGTH_LONG toast. It is not added to the dialog list, so dismissAll leaves it alone.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    public void showSnackbar(View view, int text, SnackbarStyle style) {
        showSnackbar(view, activity.getString(text), style);
    }

    public void showSnackbar(final View view, final String text, final SnackbarStyle style) {
        activity.runOnUiThread(() -> {
            Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
            // The style's color id is resolved with no theme and painted over the snackbar's
            // background.
            snackbar.getView().setBackgroundColor(activity.getResources().getColor(style.color, null));
            snackbar.show();
        });
    }

    public void showDialog(final AlertDialog.Builder builder) {
        activity.runOnUiThread(() -> {
            // The caller may fill the builder on any thread, but create and show happen on the UI
            // thread.
            AlertDialog dialog = builder.create();
            dialogs.add(dialog);
            dialog.show();
        });
    }

    public void dismissAll() {
        activity.runOnUiThread(() -> {
            for (Dialog dialog : dialogs) {
                dialog.dismiss();
            }
            // Clearing the list and dropping progressDialog makes the next showProgress build a
            // fresh dialog instead of reusing a dismissed one.
            dialogs.clear();
            progressDialog = null;
        });
    }
}

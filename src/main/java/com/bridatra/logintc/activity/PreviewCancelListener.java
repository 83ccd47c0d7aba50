/*
 * Closes the token preview dialog without saving anything; the token stays unadded.
 */
package com.bridatra.logintc.activity;

import android.app.Dialog;
import android.view.View;

class PreviewCancelListener implements View.OnClickListener {

    final TokenPreviewRunnable runnable;
    final Dialog dialog;

    PreviewCancelListener(TokenPreviewRunnable r, Dialog dlg) {
        runnable = r;
        dialog = dlg;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

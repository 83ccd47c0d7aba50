/*
 * Second diagnostics step, queued by MessageReceiver: on the UI thread it marks the message as
 * received, shows a progress dialog, and after 250 ms runs IconResultRunnable, which compares this
 * message with the expected one and hides the dialog.
 */
package com.bridatra.logintc.activity;

import android.graphics.Color;

import com.bridatra.logintc.R;

class VerifyingRunnable implements Runnable {

    final MessageReceiver receiver;
    final String message;

    VerifyingRunnable(MessageReceiver receiver, String message) {
        this.receiver = receiver;
        this.message = message;
    }

    @Override
    public void run() {

        // Marks the message as received, then checks it after a short delay
        receiver.activity.receivedIcon.setImageDrawable(receiver.activity.successDrawable);
        receiver.activity.receivedLabel.setTextColor(Color.BLACK);
        receiver.activity.uiUtils.showProgress(receiver.activity.getResources().getString(R.string.diagnostics_verifying));

        receiver.activity.handler.postDelayed(new IconResultRunnable(this), 250);
    }
}

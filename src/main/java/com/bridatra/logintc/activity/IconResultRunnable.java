/*
 * Last step of the diagnostics check: on the UI thread it shows the success icon when the
 * broadcast message equals the activity's expected message and the failure icon otherwise, then
 * ends the progress dialog.
 */
package com.bridatra.logintc.activity;

import android.graphics.Color;

class IconResultRunnable implements Runnable {

    final VerifyingRunnable verifyingRunnable;

    IconResultRunnable(VerifyingRunnable verifyingRunnable) {
        this.verifyingRunnable = verifyingRunnable;
    }

    @Override
    public void run() {

        // The match is an exact String.equals on the received message.
        verifyingRunnable.receiver.activity.verifiedIcon.setImageDrawable((verifyingRunnable.message.equals(verifyingRunnable.receiver.activity.expectedMessage)) ? verifyingRunnable.receiver.activity.successDrawable : verifyingRunnable.receiver.activity.failureDrawable);
        verifyingRunnable.receiver.activity.verifiedLabel.setTextColor(Color.BLACK);
        verifyingRunnable.receiver.activity.uiUtils.hideProgress();
    }
}

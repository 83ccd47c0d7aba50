/*
 * Receives the diagnostics broadcast and, only while the activity's handler still holds a pending
 * message with what 1, removes that message and schedules verification of the broadcast's
 * "message" extra after 500 ms. Removing it also makes any later broadcast return early.
 */
package com.bridatra.logintc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MessageReceiver extends BroadcastReceiver {

    final DiagnosticsActivity activity;

    MessageReceiver(DiagnosticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!activity.handler.hasMessages(1)) {
            return;
        }

        String message = intent.getStringExtra("message");

        activity.handler.removeMessages(1);
        activity.handler.postDelayed(new VerifyingRunnable(this, message), 500);
    }
}

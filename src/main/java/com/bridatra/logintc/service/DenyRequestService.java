/*
 * Handles the deny action from a request notification. It opens RequestActivity with the request
 * in a new task hidden from recents, cancels the request notification by tag and id, and stops
 * itself.
 */
package com.bridatra.logintc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.activity.RequestActivity;
import com.bridatra.logintc.model.Request;

public class DenyRequestService extends Service {
    public static final String DENY_LOG_TAG = "com.bridatra.logintc.service.DenyRequestService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DENY_LOG_TAG, "Deny button pressed");

        Request request = intent.getParcelableExtra("request");
        int notificationId = intent.getIntExtra("notificationId", -1);

        Intent activityIntent = new Intent(this, RequestActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activityIntent.putExtra("request", request);
        startActivity(activityIntent);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LoginTCApplication.getContext());
        notificationManager.cancel(request.getNotificationTag(), notificationId);

        stopSelf();
        // stopSelf has already been called, so the service ends once this method returns.
        return Service.START_STICKY;
    }

}

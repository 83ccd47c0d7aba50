/*
 * Handles Firebase data messages and push key changes. A request message names a token and a
 * request. The token is loaded from the local database, the handler waits up to five seconds for a
 * refresh in progress, fetches the request from the token's manager, and posts a notification with
 * Deny and Approve actions. The Approve target depends on lock state, key type and push numbers:
 * an inline service for unlocked ONE_STEP requests without push numbers, and an activity
 * otherwise. A test message is relayed as a local broadcast, and onNewToken stores the new push
 * key and records whether registering it succeeded.
 */
package com.bridatra.logintc.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.activity.ApproveRequestActivity;
import com.bridatra.logintc.activity.RequestActivity;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.CryptoUtils;
import app.core.NotificationBuilder;
import app.core.SharedPrefs;

import java.io.IOException;

public class CloudMessagingService extends FirebaseMessagingService {

    private static final String TAG = CloudMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages without a data payload are ignored.
        if (message.getData().isEmpty()) {
            return;
        }

        try {
            // A missing type yields null, and the equals call then throws into the catch below.
            final String type = message.getData().get("type");

            if (type.equals("request")) {
                final Token token = LoginTCApplication.getDatabaseManager().getToken(message.getData().get("tokenId"));

                int sec = 0;
                // Polls once a second for at most five seconds, then goes on even if the refresh
                // is still running. A refresh ending after 2.3 s lets the loop exit when sec
                // reaches 3.
                while (LoginTCApplication.isRefreshInProgress() && sec < 5) {
                    sec += 1;
                    Thread.sleep(1 * 1000);
                }
                final ManagerClient managerClient = LoginTCApplication.getManagerClient(token.getManager());
                Request request = managerClient.getRequest(message.getData().get("requestId"), token);

                // A request that is already active in the app gets no notification.
                if (request.getId().equals(LoginTCApplication.getActiveRequestId())) {
                    return;
                }

                // Reads the first seven hex digits of the request id. The largest, fffffff, is
                // 268435455 and fits an int; an id starting 1a2b3c4 gives 27440068. Shorter or
                // non-hex ids throw and end in the catch below. The number serves as the
                // notification id and as the request code of every PendingIntent.
                int notificationId = Integer.parseInt(request.getId().substring(0,7), 16);

                // Tapping the notification body opens RequestActivity with no action.
                Intent intent = new Intent(this, RequestActivity.class);
                intent.putExtra("request", request);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // This content intent and the deny intent both target RequestActivity with the
                // same request code. Their actions differ, so Android keeps them as separate
                // PendingIntents.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                String title = getResources().getString(R.string.notification_title);
                String text = String.format(getResources().getString(R.string.notification_text),
                        request.getToken().getDomainName(), request.getToken().getUsername());

                Intent approveIntent;
                Intent activityIntent;
                // Deny always goes to RequestActivity, whichever branch approve takes.
                Intent denyIntent = new Intent(this, RequestActivity.class);
                PendingIntent pendingApproveIntent;
                PendingIntent pendingDenyIntent;

                // Approval runs inline in a service only when the device is unlocked, the key type
                // is ONE_STEP and there are no push numbers. Every other case opens an activity.
                if (!CryptoUtils.isDeviceLocked(this)
                        && request.getToken().getKeyType() == Token.KeyType.ONE_STEP
                        && request.getPushNumbers().isEmpty()) {

                    // The service gets the request and the notification id so it can replace and
                    // later cancel this same notification.
                    approveIntent = new Intent(this, InlineApproveRequestService.class);
                    approveIntent.putExtra("request", request);
                    approveIntent.putExtra("notificationId", notificationId);
                    approveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    pendingApproveIntent = PendingIntent.getService(this, notificationId, approveIntent,
                            PendingIntent.FLAG_IMMUTABLE);

                } else {

                    // Keyed tokens with no push numbers go straight to the approve screen; requests
                    // with push numbers go to RequestActivity.
                    if (request.getToken().getKeyType() != Token.KeyType.ONE_STEP
                            && request.getPushNumbers().isEmpty()) {
                        activityIntent = new Intent(this, ApproveRequestActivity.class);
                    } else {
                        activityIntent = new Intent(this, RequestActivity.class);
                    }

                    // The action tells the target activity that approve, not deny, was chosen.
                    activityIntent.setAction("APPROVE_REQUEST");
                    activityIntent.putExtra("request", request);
                    activityIntent.putExtra("notificationId", notificationId);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    pendingApproveIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_IMMUTABLE);
                }

                denyIntent.setAction("DENY_REQUEST");
                denyIntent.putExtra("request", request);
                denyIntent.putExtra("notificationId", notificationId);
                denyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                pendingDenyIntent = PendingIntent.getActivity(this, notificationId, denyIntent, PendingIntent.FLAG_IMMUTABLE);

                // Deny is added before Approve, which sets their order on the notification.
                NotificationCompat.Builder notification = NotificationBuilder.buildNotification()
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(text)
                        .addAction(0, getString(R.string.deny), pendingDenyIntent)
                        .addAction(0, getString(R.string.approve), pendingApproveIntent);

                // Tag and id together name the notification; InlineApproveRequestService reuses
                // both to update and cancel it.
                NotificationManagerCompat.from(this).notify(request.getId(), notificationId, notification.build());
            } else if(type.equals("test")) {
                String testMessage = message.getData().get("message");
                // Delivered through LocalBroadcastManager, so only receivers in this process that
                // are registered for this action see the message.
                Intent intent = new Intent("com.bridatra.logintc.ACTION_BROADCAST_TEST");
                intent.putExtra("message", testMessage);
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(intent);
            }
        }catch (Exception e) {
            Log.e(TAG, "Error handling push message");
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String fcmToken) {

        // Marks the key unsynced before registering, so a failed registration leaves the flag
        // false; only success sets it true.
        SharedPrefs.putStringPref("fcmToken", fcmToken);
        SharedPrefs.putBooleanPref("isFcmTokenSynced", false);

        try {
            // Runtime exceptions from registration are not caught here.
            LoginTCApplication.registerPushKey(fcmToken);
            SharedPrefs.putBooleanPref("isFcmTokenSynced", true);

        } catch (HttpApiClient.ApiException e) {
            // The push key stays marked as unsynced.
        } catch (IOException e) {
            // The push key stays marked as unsynced.
        }
    }
}

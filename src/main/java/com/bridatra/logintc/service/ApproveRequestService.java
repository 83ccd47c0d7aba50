/*
 * Handles the approve action from a request notification. onStartCommand reads the request and
 * notification id from the intent and hands them to a background ApproveThread, which keeps
 * network work off the main thread. When no user interaction is required and the token is
 * one-step, the thread runs a key exchange with the server, sends a proof of the derived session
 * key, and reports progress by replacing the request's notification. Otherwise it opens an
 * approval activity and cancels the notification. Every path in run ends with stopSelf.
 */
package com.bridatra.logintc.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;
import android.util.Log;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.activity.ApproveRequestActivity;
import com.bridatra.logintc.activity.RequestActivity;
import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.client.ClientExceptions;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.model.Attempt;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.CryptoHelper;
import com.bridatra.logintc.util.NotificationHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.spongycastle.crypto.digests.SHA1Digest;

public class ApproveRequestService extends Service {
    public static final String APPROVE_LOG_TAG = "com.bridatra.logintc.service.ApproveRequestService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(APPROVE_LOG_TAG, "Approve button pressed");

        Request request = intent.getParcelableExtra("request");
        // Falls back to -1 when the extra is absent; every notify and cancel below uses this id
        // together with the request's tag.
        int notificationId = intent.getIntExtra("notificationId", -1);

        new ApproveThread(request, notificationId).start();
        // Not restarted after the process dies: a restart would bring no intent and so no request.
        return Service.START_NOT_STICKY;
    }

    /**
     * Posting under the same tag and id replaces the request's current notification instead of
     * adding a second one; setOngoing keeps it from being swiped away while work is in progress.
     */
    private void showOngoingNotification(int resId, Request request, int notificationId) {
        NotificationCompat.Builder builder = NotificationHelper.newBuilder()
                .setOngoing(true)
                .setContentText(getResources().getString(resId));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(request.getNotificationTag(), notificationId, builder.build());
    }

    /**
     * Used for failures: tapping the notification opens the token list, clearing any activities
     * above it, and FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    private void showContentIntentNotification(int resId, Request request, int notificationId) {
        Intent contentIntent = new Intent(this, TokenListActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.Builder builder = NotificationHelper.newBuilder()
                .setContentIntent(PendingIntent.getActivity(this, notificationId, contentIntent, PendingIntent.FLAG_ONE_SHOT))
                .setContentText(getResources().getString(resId));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(request.getNotificationTag(), notificationId, builder.build());
    }

    /**
     * Carries the request and notification id off the main thread so the network calls in
     * performApproval do not block onStartCommand.
     */
    private class ApproveThread extends Thread {

        private Request request;
        private int notificationId;

        public ApproveThread(Request request, int notificationId) {
            this.request = request;
            this.notificationId = notificationId;
        }

        @Override
        public void run() {
            if (!CryptoHelper.requiresUserInteraction(ApproveRequestService.this)) {
                // This branch returns early because performApproval cancels the notification and
                // calls stopSelf itself.
                if (request.getToken().getKeyType() == Token.KeyType.ONE_STEP) {
                    // One-step tokens are approved in the background without opening an activity
                    showOngoingNotification(R.string.unlocking_token, request, notificationId);
                    performApproval();
                    return;
                } else {
                    // Other key types open ApproveRequestActivity directly, without the
                    // APPROVE_REQUEST action set in the branch below.
                    Intent intent = new Intent(ApproveRequestService.this, ApproveRequestActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtra("request", request);
                    startActivity(intent);
                }
            } else {
                // Chooses the activity by key type; both get the APPROVE_REQUEST action and open
                // in a separate task hidden from recents.
                final Class<?> cls = request.getToken().getKeyType() == Token.KeyType.ONE_STEP ? RequestActivity.class : ApproveRequestActivity.class;
                Intent intent = new Intent(ApproveRequestService.this, cls);
                intent.setAction("APPROVE_REQUEST");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("request", request);
                startActivity(intent);
            }

            // The request notification is cleared once an activity has taken over the request.
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LoginTCApplication.getContext());
            notificationManager.cancel(request.getNotificationTag(), notificationId);
            stopSelf();
        }

        /**
         * Runs the exchange in this order: create an attempt carrying our public value, derive the
         * session key from both sides' values, then approve with a proof of that key.
         */
        private void performApproval() {
            try {
                final ManagerClient mc = new ManagerClient(request.getToken().getHost(), LoginTCApplication.getUserAgent());

                final CryptoHelper.KeyExchange dh = new CryptoHelper.KeyExchange();
                dh.init(CryptoHelper.PRIME, CryptoHelper.GENERATOR, new SHA1Digest(), new SecureRandom());
                final BigInteger da = dh.generatePublicValue();
                // The same bytes are Base64-encoded for the server and fed into deriveSessionKey,
                // so the key is bound to exactly what was sent.
                final byte[] daBytes = da.toByteArray();

                // NO_WRAP keeps the Base64 text on one line; the returned attempt supplies the
                // server's public value, a nonce and the attempt id used below.
                Attempt attempt = mc.createAttempt(request, Base64.encodeToString(daBytes, Base64.NO_WRAP));

                // The key mixes both public values with the attempt nonce, the token id and the
                // token's one_step key material for that nonce, all as UTF-8 bytes.
                final byte[] ks = CryptoHelper.deriveSessionKey(
                        dh,
                        daBytes,
                        Base64.decode(attempt.getPublicValue(), Base64.NO_WRAP),
                        attempt.getNonce().getBytes("UTF-8"),
                        request.getToken().getId().getBytes("UTF-8"),
                        request.getToken().getKeyMaterial("one_step", attempt.getNonce()).getBytes("UTF-8")
                );

                mc.approve(request, attempt.getId(), CryptoHelper.computeProof(ks));

                // The success message replaces the ongoing unlocking notification and stays up for
                // about five seconds before it is cancelled.
                showOngoingNotification(R.string.notice_request_successful, request, notificationId);

                try {
                    // An interrupt only shortens how long the success message is shown.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Do nothing
                }

                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LoginTCApplication.getContext());
                notificationManager.cancel(request.getNotificationTag(), notificationId);
            } catch (ClientExceptions.ClientException ce) {
                Log.e(APPROVE_LOG_TAG, "ClientException", ce);
                showContentIntentNotification(R.string.error_generic, request, notificationId);
            } catch (IOException ioe) {
                Log.e(APPROVE_LOG_TAG, "IOException", ioe);
                showContentIntentNotification(R.string.error_connection, request, notificationId);
            } catch (Exception e) {
                Log.e(APPROVE_LOG_TAG, "Exception", e);
                showContentIntentNotification(R.string.error_generic, request, notificationId);
            }
            // Reached after success and after any caught failure alike.
            stopSelf();
        }

    }
}

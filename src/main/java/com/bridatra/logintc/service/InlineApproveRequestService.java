/*
 * Approves a request from a notification action without opening an activity. onStartCommand reads
 * the request and notification id from the intent and hands them to an ApproveThread. The thread
 * replaces the notification with an ongoing progress notice and creates an SRP attempt with the
 * token's manager. It then computes a session digest from the attempt's B value and salt, the
 * token id and a secret signed under one_step, and sends that digest to verify the attempt.
 * Success shows a notice for five seconds and then cancels it; failure shows an error notice that
 * opens the token list, and both paths end with stopSelf.
 */
package com.bridatra.logintc.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.model.Attempt;
import com.bridatra.logintc.model.Request;

import app.core.CryptoUtils;
import app.core.NotificationBuilder;

import java.io.IOException;
import java.security.SecureRandom;

import org.spongycastle.crypto.digests.SHA1Digest;

public class InlineApproveRequestService extends Service {

    public static final String TAG = InlineApproveRequestService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Request request = intent.getParcelableExtra("request");
        // A missing notification id gives -1.
        int notificationId = intent.getIntExtra("notificationId", -1);

        // Network work runs on its own thread because onStartCommand runs on the main thread; each
        // start gets its own thread and startId.
        ApproveThread approveThread = new ApproveThread(request, notificationId, startId);
        approveThread.start();

        // Not restarted after the process dies: a restart would bring no intent and so no request.
        return START_NOT_STICKY;
    }

    /**
     * Ongoing, so the user cannot swipe it away while the work runs. Using the same tag and id
     * replaces the notification that carried the Approve and Deny actions.
     */
    private void showNotification(int notice, Request request, int notificationId) {
        NotificationCompat.Builder notification = NotificationBuilder.buildNotification()
                .setOngoing(true)
                .setContentText(getResources().getString(notice));

        NotificationManagerCompat.from(this).notify(request.getId(), notificationId, notification.build());
    }

    /**
     * Not ongoing. Tapping it opens TokenListActivity, and CLEAR_TOP clears any activities above
     * an existing instance; the one-shot PendingIntent can be sent only once.
     */
    private void showErrorNotification(int notice, Request request, int notificationId) {

        Intent intent = new Intent(this, TokenListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification = NotificationBuilder.buildNotification()
                .setContentIntent(pendingIntent)
                .setContentText(getResources().getString(notice));

        NotificationManagerCompat.from(this).notify(request.getId(), notificationId, notification.build());
    }

    /**
     * Inner class so it can call the service's notification methods and stopSelf.
     */
    private class ApproveThread extends Thread {

        private int notificationId;
        private Request request;
        private int startId;

        public ApproveThread(Request request, int notificationId, int startId) {
            this.request = request;
            this.notificationId = notificationId;
            this.startId = startId;
        }

        /**
         * Step order matters. The client value is sent to create the attempt; the attempt's SRP B
         * and salt feed the session digest together with the token id and signed secret; the
         * digest is then verified.
         */
        private void approveRequest() {

            CryptoUtils.SrpClient srpClient;
            Attempt attempt;
            // Stays generic unless an IOException switches it to the connection message.
            int errorMessage = R.string.error_generic;

            try {
                // A fresh client for each approval, built from the token's manager and the app
                // user agent.
                ManagerClient managerClient = new ManagerClient(this.request.getToken().getManager(),
                        LoginTCApplication.getUserAgent());

                srpClient = new CryptoUtils.SrpClient();
                // SRP with the prime and generator from CryptoUtils, a SHA-1 digest and
                // SecureRandom.
                srpClient.init(CryptoUtils.srpPrime, CryptoUtils.srpGenerator, new SHA1Digest(), new SecureRandom());
                byte[] clientValue = srpClient.generateClientValue().toByteArray();
                // Base64 NO_WRAP keeps the encoded value on one line with no line breaks.
                attempt = managerClient.createAttempt(this.request, Base64.encodeToString(clientValue, Base64.NO_WRAP));
                byte[] serverValue = Base64.decode(attempt.getSrpB(), Base64.NO_WRAP);
                String salt = attempt.getSrpSalt();
                String identity = this.request.getToken().getTokenId();
                // The attempt's salt serves both as the SRP salt and as the salt of the secret
                // signed under "one_step".
                String secret = this.request.getToken().sign("one_step", salt);
                // Salt, identity and secret are encoded as UTF-8 bytes before the digest is
                // computed.
                byte[] clientSessionDigest = CryptoUtils.computeSessionDigest(srpClient, clientValue, serverValue,
                        salt.getBytes("UTF-8"), identity.getBytes("UTF-8"), secret.getBytes("UTF-8"));
                // The digest goes out as hex; the last argument is null.
                managerClient.verifyAttempt(this.request, attempt.getId(), CryptoUtils.toHex(clientSessionDigest), null);

                InlineApproveRequestService.this.showNotification(R.string.notice_request_successful,
                        this.request, this.notificationId);

                try {
                    // Keeps the success notice visible for five seconds; an interrupt only
                    // shortens the wait.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {}

                NotificationManagerCompat.from(LoginTCApplication.getContext()).cancel(this.request.getId(), this.notificationId);

                // stopSelf with this startId stops the service only if this is the latest start,
                // so a newer approval still in progress keeps it alive.
                stopSelf(this.startId);
                return;
            } catch (HttpApiClient.ApiException e) {
                // API errors keep the generic message.
                Log.e(TAG, "ClientException", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                errorMessage = R.string.error_connection;
            } catch (Exception e) {
                // Any other failure also keeps the generic message.
                Log.e(TAG, "Exception", e);
            }

            // Replaces the progress notice so it does not stay ongoing.
            InlineApproveRequestService.this.showErrorNotification(errorMessage,
                    this.request, this.notificationId);

            stopSelf(this.startId);
        }

        @Override
        public void run() {
            // The progress notice appears before any network call.
            showNotification(R.string.unlocking_token, this.request, this.notificationId);
            approveRequest();
        }
    }

}

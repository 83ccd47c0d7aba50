/*
 * Checks the push path end to end. onCreate makes a random hex message, shows progress, posts the
 * timeout and starts a background thread that sends the message through the device client. The
 * receiver registered for the local test broadcast is given this activity, and the views,
 * drawables and expected message are package-private fields within its reach. If the timeout fires
 * first, the main-looper handler turns both icons into failure crosses and hides progress.
 * onDestroy unregisters the receiver.
 */
package com.bridatra.logintc.activity;

import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.util.UIUtils;

import java.io.IOException;

import app.core.CryptoUtils;

/**
 * Sends a test message through the core and waits for it to come back as a push. Message 1 on the
 * handler is the timeout; MessageReceiver takes it off when the push arrives in time.
 */
public class DiagnosticsActivity extends LoginTCActivity {

    /**
     * 15000 ms, so the failure icons appear 15 seconds after onCreate unless the timeout message
     * is removed first.
     */
    static final int TIMEOUT_MILLIS = 15000;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Any other message code is ignored. Message 1 changes the views, so it is handled on
            // the main looper.
            if (message.what == 1) {
                receivedIcon.setImageDrawable(failureDrawable);
                verifiedIcon.setImageDrawable(failureDrawable);
                uiUtils.hideProgress();
            }
        }
    };
    ImageView receivedIcon;
    ImageView verifiedIcon;
    TextView receivedLabel;
    TextView verifiedLabel;
    Drawable successDrawable;
    Drawable failureDrawable;
    String expectedMessage;
    /**
     * Built as a field initializer, before onCreate. Only the activity reference is kept, so it
     * can be built this early.
     */
    UIUtils uiUtils = new UIUtils(this);
    private MessageReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);

        receivedIcon = findViewById(R.id.diagnostics_received_icon);
        verifiedIcon = findViewById(R.id.diagnostics_verified_icon);
        receivedLabel = findViewById(R.id.diagnostics_received_label);
        verifiedLabel = findViewById(R.id.diagnostics_verified_label);
        successDrawable = getDrawable(R.drawable.check_blue);
        failureDrawable = getDrawable(R.drawable.cross_red);

        receiver = new MessageReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.bridatra.logintc.ACTION_BROADCAST_TEST"));

        // Set before the thread starts, so sendTest reads this value. Thread.start makes the write
        // visible to the new thread.
        expectedMessage = CryptoUtils.generateRandomHex();
        uiUtils.showProgress(getString(R.string.diagnostics_testing));
        // Posted before the send, so a send that hangs or fails still ends with the failure icons
        // once the 15 seconds pass.
        handler.sendEmptyMessageDelayed(1, TIMEOUT_MILLIS);
        new Thread(this::sendTest).start();
    }

    private void sendTest() {
        try {
            LoginTCApplication.getDeviceClient().sendDiagnosticTest(expectedMessage);
        } catch (HttpApiClient.ApiException e) {
            uiUtils.hideProgress();
            uiUtils.showAlert(getString(R.string.error), getString(R.string.error_generic));
        } catch (IOException e) {
            uiUtils.hideProgress();
            uiUtils.showAlert(getString(R.string.error), getString(R.string.error_connection));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps the local broadcast manager from holding on to this activity
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}

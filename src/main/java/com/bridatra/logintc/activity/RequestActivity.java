/*
 * Shows one pending login request for a token and lets the user approve or deny it. onCreate reads
 * the request Parcelable from the intent, clears its notification, swaps in the locally stored
 * token and lists the request's parameters as key/value rows. Approving runs ApproveTask directly
 * for one-step tokens, after an optional push-number choice, and otherwise hands off to
 * ApproveRequestActivity and closes on its OK result. Denying asks for a reason and runs DenyTask,
 * which updates the request state on the manager. Approve or deny actions from a notification
 * arrive as the intent action and run shortly after onStart, only while the device is unlocked.
 */
package com.bridatra.logintc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.core.CryptoUtils;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.model.Attempt;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

import org.spongycastle.crypto.digests.SHA1Digest;

public class RequestActivity extends LoginTCActivity {

    public static final String TAG = RequestActivity.class.getName();

    /**
     * Built with this activity and shared by every step; it tracks the open dialogs and progress,
     * so later steps and onDestroy can dismiss them all.
     */
    private UIUtils uiUtils = new UIUtils(this);
    /**
     * Set in onCreate from the intent extras and read by every later method, including both
     * background tasks.
     */
    private Request request = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from the activity started in approveWithPushNumber closes this screen as
        // well; any other result leaves the request on screen.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Dismiss the keyguard and turn the screen on for the request.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.request);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = this.getIntent().getExtras();
        // The extras must hold "request". notificationId defaults to -1 when absent, and -1 means
        // there is no notification to clear.
        request = bundle.getParcelable("request");
        int notificationId = bundle.getInt("notificationId", -1);
        if (notificationId != -1) {
            // Android cancels a notification by tag and id; here the tag is the request id and the
            // id is the one passed in, so both must match the values used when it was posted.
            NotificationManagerCompat.from(LoginTCApplication.getContext()).cancel(request.getId(), notificationId);
        }

        // The parceled token is replaced by the database copy, so signing, the key type and the
        // manager address all come from the stored token; a token no longer stored closes the
        // screen.
        Token token = LoginTCApplication.getDatabaseManager().getToken(request.getToken().getTokenId());
        if (token == null)
            finish();
        else
            request.setToken(token);

        // Load the icon
        Bitmap iconBitmap;
        try {
            // The icon file is named after the token id plus ".png"; on IOException the token_icon
            // drawable, looked up by name, is used instead.
            iconBitmap = LoginTCApplication.getDatabaseManager().loadBitmap(request.getToken().getTokenId() + ".png");
        } catch (IOException e) {
            // Use default icon
            iconBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("token_icon", "drawable", this.getPackageName()));
        }

        ((ImageView) this.findViewById(R.id.icon)).setImageBitmap(iconBitmap);

        ((TextView) this.findViewById(R.id.service)).setText(request.getToken().getDomainName());
        ((TextView) this.findViewById(R.id.user)).setText(request.getToken().getUsername());

        // density converts dp to pixels for the padding below.
        final float scale = this.getResources().getDisplayMetrics().density;
        LinearLayout ll = (LinearLayout) this.findViewById(R.id.linear_layout_metadata);

        // Adds one bold key label followed by its value for each parameter, in the map's iteration
        // order.
        for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
            TextView key = new TextView(this);
            TextView val = new TextView(this);

            key.setText(entry.getKey());
            key.setTypeface(null, Typeface.BOLD);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            val.setText(entry.getValue());
            // Ten dp of bottom padding rounded to pixels: a density of 2.0 gives 20.5, cast to 20
            // px; 1.5 gives 15.5, cast to 15 px.
            val.setPadding(0, 0, 0, (int) (10 * scale + 0.5f));
            val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            ll.addView(key);
            ll.addView(val);
        }

        findViewById(R.id.approve_button).setOnClickListener((v) -> onApproveClicked(v));
        findViewById(R.id.deny_button).setOnClickListener((v) -> onDenyClicked(v));
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog or progress still open before the window goes away.
        uiUtils.dismissAll();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed, and the activity closes only when the user confirms.
                uiUtils.showConfirmDialog(
                        getResources().getString(R.string.confirmation_close_request_title),
                        getResources().getString(R.string.confirmation_close_request),
                        (d, i) -> onCloseRequestConfirmed(d, i),
                        (d, i) -> onCloseRequestCancelled(d, i));
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow asks for the same confirmation before closing.
                uiUtils.showConfirmDialog(
                        getResources().getString(R.string.confirmation_close_request_title),
                        getResources().getString(R.string.confirmation_close_request),
                        (d, i) -> onExitRequestConfirmed(d, i),
                        (d, i) -> onExitRequestCancelled(d, i));
                return true;
            default:
                return false;
        }
    }
    @Override
    protected void onPause() {
        // Cleared on pause and set again on resume, so the application's active request id names
        // this request only while the screen is in the foreground.
        LoginTCApplication.setActiveRequestId(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LoginTCApplication.setActiveRequestId(request.getId());
        // The token may be removed while the screen is paused; resuming then closes it.
        if (LoginTCApplication.getDatabaseManager().getToken(request.getToken().getTokenId()) == null) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Notification actions are checked on each start and run after 500 ms below Android 8.0
        // and after 200 ms otherwise.
        if ("APPROVE_REQUEST".equals(getIntent().getAction()))
            new Handler().postDelayed(() -> RequestActivity.this.approveFromIntent(), (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? 500 : 200);
        else if ("DENY_REQUEST".equals(getIntent().getAction()))
            new Handler().postDelayed(() -> RequestActivity.this.denyFromIntent(), (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? 500 : 200);
    }



    private void approveRequest() {
        // An empty push-number list approves at once with a null push number; otherwise the user's
        // choice from a list comes back through onPushNumberSelected.
        if (request.getPushNumbers().isEmpty()) {
            approveWithPushNumber(null);
        } else {
            // Push-number request: let the user pick the number to approve with.
            new AlertDialog.Builder(this).setTitle(R.string.approve_request_select_push_number)
                    .setItems(request.getPushNumbers().toArray(new String[0]), (d, i) -> onPushNumberSelected(d, i))
                    .setPositiveButton(R.string.cancel, null).create().show();
        }
    }

    private void showDenyReasons() {
        // set dialog message
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(this.getResources().getString(R.string.denying_request_title));
        // The index of the tapped reason goes straight to denyWithReason, which maps it onto
        // DenyReason.
        alertDialogBuilder
                .setItems(R.array.request_deny_reasons, (d, i) -> denyWithReason(d, i));

        // Earlier dialogs are dismissed first, so only the reason list stays open.
        uiUtils.dismissAll();
        // create alert dialog and show it
        uiUtils.showDialog(alertDialogBuilder);
    }

    private void approveWithPushNumber(String pushNumber) {
        // One-step tokens are approved here directly; other tokens go through the approval screen.
        if(request.getToken().getKeyType() == Token.KeyType.ONE_STEP)
        {
            // Progress is shown before the task starts; the task hides it in each outcome and
            // again in its finally block.
            uiUtils.dismissAll();
            uiUtils.showProgress(getResources().getString(R.string.unlocking_token));
            // "one_step" becomes the mode that the token signs with the SRP salt inside
            // ApproveTask.
            new ApproveTask().execute("one_step", pushNumber);
        } else {
            Intent intent = new Intent(this, ApproveRequestActivity.class);
            // The request goes along as a Parcelable; pushNumber is added only when one was
            // chosen.
            intent.putExtra("request", request);
            if (pushNumber != null) {
                intent.putExtra("pushNumber", pushNumber);
            }
            // Request code 0 is not checked, because onActivityResult looks only at the result
            // code.
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private void onPushNumberSelected(DialogInterface dialog, int which) {
        // which is a position in the list built from this same getPushNumbers list, so it indexes
        // it directly.
        approveWithPushNumber(request.getPushNumbers().get(which));
    }

    private void denyWithReason(DialogInterface dialog, int which) {
        // The tapped index selects DenyReason by ordinal: 0 becomes IGNORE and 1 becomes FRAUD.
        // The deny reason array must list reasons in that order, and an index of 2 or more would
        // make values()[which] throw.
        uiUtils.dismissAll();
        uiUtils.showProgress(getResources().getString(R.string.denying_request));
        (new DenyTask()).execute(DenyReason.values()[which]);
    }

    private void onApproveClicked(View v) {
        RequestActivity.this.approveRequest();
    }

    private void onDenyClicked(View v) {
        RequestActivity.this.showDenyReasons();
    }

    private void onCloseRequestConfirmed(DialogInterface dialog, int id) {
        finish();
    }

    private static void onCloseRequestCancelled(DialogInterface dialog, int id) {
        // User cancelled.
        // Dismiss dialog and continue.
    }

    private void onExitRequestConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private static void onExitRequestCancelled(DialogInterface dialog, int which) {
        // User cancelled.
        // Dismiss dialog and continue.
    }

    private void approveFromIntent() {
        // Ensure that device is not locked when we approve a request from the notification.
        if (!CryptoUtils.isDeviceLocked(this)) {
            RequestActivity.this.approveRequest();
        }
    }

    private void denyFromIntent() {
        // Ensure that device is not locked when we deny a request from the notification.
        if (!CryptoUtils.isDeviceLocked(this)) {
            RequestActivity.this.showDenyReasons();
        }
    }

    /**
     * Takes the mode, then the push number, which may be null. It sends the SRP client value,
     * combines it with the Base64 SRP B value returned in the attempt to build a session digest, and
     * submits that digest in verifyAttempt.
     */
    private class ApproveTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... a) {
            try {
                // Expects exactly two arguments, as passed by approveWithPushNumber; the push
                // number may be null.
                String mode = a[0];
                String pushNumber = a[1];
                ManagerClient client = new ManagerClient(request.getToken().getManager(),
                        LoginTCApplication.getUserAgent());

                // Each attempt builds a fresh SRP client from the shared prime and generator, with
                // SHA-1 and a new SecureRandom, so each attempt gets its own client value.
                CryptoUtils.SrpClient srpClient = new CryptoUtils.SrpClient();
                srpClient.init(CryptoUtils.srpPrime, CryptoUtils.srpGenerator, new SHA1Digest(), new SecureRandom());
                byte[] clientValue = srpClient.generateClientValue().toByteArray();

                // The client value is sent in Base64 without line wrapping; the returned attempt
                // supplies its id, the server's B value and the salt.
                Attempt attempt = client.createAttempt(RequestActivity.this.request, Base64.encodeToString(clientValue, Base64.NO_WRAP));

                // The session digest combines the client value, the server's B value decoded from
                // Base64, and, as UTF-8 bytes, the salt, the token id and the token's signature of
                // mode and salt.
                byte[] sessionKey = CryptoUtils.computeSessionDigest(srpClient,
                        clientValue,
                        Base64.decode(attempt.getSrpB(), Base64.NO_WRAP),
                        attempt.getSrpSalt().getBytes("UTF-8"),
                        request.getToken().getTokenId().getBytes("UTF-8"),
                        request.getToken().sign(mode, attempt.getSrpSalt()).getBytes("UTF-8"));

                // The digest is sent as hex with the attempt id and the push number, which may be
                // null.
                client.verifyAttempt(RequestActivity.this.request, attempt.getId(), CryptoUtils.toHex(sessionKey), pushNumber);
                // RESULT_OK is set before the notice, and the activity finishes when the 1500 ms
                // notice ends.
                RequestActivity.this.setResult(RESULT_OK);
                uiUtils.hideProgress();
                uiUtils.showTimedNotice(R.string.notice_request_successful, R.drawable.check_blue, 1500, RequestActivity.this::finish);
            } catch (ManagerClient.PushNumberInvalidException i) {
                // An invalid push number and a revoked token both end the request with RESULT_OK
                // once the alert is dismissed; the other errors leave the screen open so the user
                // can try again.
                Log.e(TAG, "PushNumberInvalidException", i);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_invalid_push_number),
                        dialog -> {RequestActivity.this.setResult(RESULT_OK); RequestActivity.this.finish();});
            } catch (ManagerClient.TokenRevokedException i) {
                Log.e(TAG, "TokenRevokedException", i);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_token_revoked),
                        dialog -> {RequestActivity.this.setResult(RESULT_OK); RequestActivity.this.finish();});
            } catch (HttpApiClient.ApiException e) {
                Log.e(TAG, "ClientException", e);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
            } finally {
                // Runs on every path, so progress is hidden even when an earlier step fails before
                // its own hide.
                uiUtils.hideProgress();
            }

            // The result value is not used, so null is returned in every case.
            return null;
        }
    }

    /**
     * Ordinal order matters: denyWithReason picks a value by the tapped position in the deny
     * reason list.
     */
    public enum DenyReason {
        IGNORE,
        FRAUD
    }

    private class DenyTask extends AsyncTask<DenyReason, Integer, Long> {

        @Override
        protected Long doInBackground(DenyReason... a) {
            ManagerClient client = new ManagerClient(request.getToken().getManager(), LoginTCApplication.getUserAgent());

            ManagerClient.RequestState state;
            // FRAUD maps to the FRAUD state, and every other reason (here only IGNORE) maps to
            // IGNORE.
            switch (a[0]) {
                case FRAUD:
                    state = ManagerClient.RequestState.FRAUD;
                    break;
                default:
                    state = ManagerClient.RequestState.IGNORE;
            }
            try {
                client.updateRequestState(request, state);
                uiUtils.hideProgress();
                // On success a two-second notice is shown and the screen then closes; on failure
                // an alert is shown and the request stays open.
                uiUtils.showTimedNotice(R.string.notice_request_denied, R.drawable.cross_red, 2000, RequestActivity.this::finish);
            } catch (IOException e) {
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
            } catch (Exception e) {
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
            }

            return null;
        }
    }
}

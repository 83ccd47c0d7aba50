/*
 * Approves a pending login request by proving knowledge of the token's PIN or passcode through an
 * SRP exchange with the manager server. onCreate reads the request, push number and notification
 * id from the intent, clears the notification and picks a layout by key type; submitting the key
 * starts ApproveRequestTask. The task sends the client value A, receives the salt and B, computes
 * the session digest and verifies it. Each server error gets its own dialog: a revoked token is
 * deleted locally and closes the screen, while the other errors clear the entry for another try.
 * onResume closes the screen whenever the token is no longer stored.
 */
package com.bridatra.logintc.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationManagerCompat;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.fragment.CodeEntryFragment;
import com.bridatra.logintc.model.Attempt;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.spongycastle.crypto.digests.SHA1Digest;

import app.core.CryptoUtils;
import app.core.DatabaseManager;

/*
 * Approves a login request.
 */

public class ApproveRequestActivity extends LoginTCActivity implements CodeEntryFragment.CodeEntryListener {

    public static final String TAG = ApproveRequestActivity.class.getName();

    private UIUtils uiUtils = new UIUtils(ApproveRequestActivity.this);
    private Request request = null;
    /**
     * Passed unchanged to verifyAttempt; it is null when the intent has no "pushNumber" extra.
     */
    private String pushNumber = null;
    private CodeEntryFragment keyFragment = null;

    /*
	 * List of UI Callbacks
	 */

    private void onApproveClicked(View view) { // Handles the approve button click

        keyFragment.submit();
	}


	/*
	 * Listeners
	 */

    @Override
	public void onCodeSubmitted(String key) { // Handles the text input being submitted

        // The progress dialog shown here is hidden by ApproveRequestTask on success and on each
        // caught failure.
        uiUtils.showProgress(getResources().getString(R.string.unlocking_token));

        ApproveRequestTask approveRequestTask = new ApproveRequestTask();
        approveRequestTask.execute(key);
    }

    @Override // Handle text input change
    public void onCodeChanged(String key) {

        // Approval only requires a non-empty passcode here, whereas adding a token checks it with
        // token.validate.
        switch (request.getToken().getKeyType()) {
            case PASSCODE:
                Button nextButton = findViewById(R.id.next_button);

                nextButton.setEnabled(key.length() > 0);

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /*
	 * Overridden activity life cycle methods
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Turn the screen on and dismiss the keyguard when the request is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		// Extract the request and push number
		Bundle extras = getIntent().getExtras();
		request = extras.getParcelable("request");
		pushNumber = extras.getString("pushNumber");

        // Clear any notifications
        int notificationId = extras.getInt("notificationId", -1);
        // -1 is the default when no "notificationId" extra is given; the notification is cancelled
        // by the request id as tag together with that id.
        if (notificationId != -1) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LoginTCApplication.getContext());
            notificationManager.cancel(request.getId(), notificationId);
        }

        // keyFragment must be set for every key type because onApproveClicked and every failure
        // path call into it.
        switch(request.getToken().getKeyType()) {

            case PASSCODE:

                setContentView(R.layout.approve_request_passcode);

                keyFragment = (CodeEntryFragment)getSupportFragmentManager().findFragmentById(R.id.passcode_fragment);
                View nextButton = findViewById(R.id.next_button);
                nextButton.setOnClickListener(view -> ApproveRequestActivity.this.onApproveClicked(view));

                break;

            case PIN:
            default:

                setContentView(R.layout.approve_request_pin);

                keyFragment = (CodeEntryFragment)getSupportFragmentManager().findFragmentById(R.id.pin_fragment);

                break;
        }
	}

	// Handles the options item being selected (e.g. the back button)
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

	    switch (menuItem.getItemId()) {
	        case android.R.id.home:
		    	finish();
		    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
	    }
	    
	    return false;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Check if the token is valid, if not, then exit the activity
        Token checkToken = LoginTCApplication.getDatabaseManager().getToken(request.getToken().getTokenId());

        // onResume runs on each return to the foreground, so a token deleted meanwhile, such as
        // after revocation, also closes the screen.
        if (null == checkToken) {
            finish();
        }
    }

	// Attempts to create and verify the authentication request
    private class ApproveRequestTask extends AsyncTask<String, Integer, Long> {
        
    	@Override
        protected Long doInBackground(String... params) {

    		final DatabaseManager databaseManager = LoginTCApplication.getDatabaseManager();    		
            // A fresh client is built for each run from the request token's manager and the app's
            // user agent.
            ManagerClient managerClient = new ManagerClient(request.getToken().getManager(), LoginTCApplication.getUserAgent());

            // Handles cancelling the 'Revoked' message: not approved, as with its 'Ok' button
            DialogInterface.OnCancelListener onRevokedDismiss = dialog -> {
                ApproveRequestActivity.this.setResult(Activity.RESULT_CANCELED);
                ApproveRequestActivity.this.finish();
            };

            // Handles dismissing the 'Invalid push number' message
            DialogInterface.OnCancelListener onInvalidPushDismiss = dialog -> {
                ApproveRequestActivity.this.setResult(Activity.RESULT_OK);
                ApproveRequestActivity.this.finish();
            };

            // Handles the 'Revoked' message 'Ok' button click
            DialogInterface.OnClickListener onRevokedOk = (dialog, which) -> {

                // Dismiss the dialog
                dialog.dismiss();

                ApproveRequestActivity.this.setResult(Activity.RESULT_CANCELED);
                ApproveRequestActivity.this.finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            };

            try {    				

	    		// Generates the parameters to create the authentication request and creates a new attempt
				CryptoUtils.SrpClient clientSession = new CryptoUtils.SrpClient();
				// The client draws a random secret a and computes A = g^a mod N; A goes to the
				// server base64 encoded.
				clientSession.init(CryptoUtils.srpPrime, CryptoUtils.srpGenerator, new SHA1Digest(), new SecureRandom());
	            BigInteger A = clientSession.generateClientValue();
				// toByteArray gives big-endian two's complement, which may start with a zero byte;
				// the same bytes are both sent and fed to the digest, so both sides hash identical
				// input.
				byte[] a = A.toByteArray();
	            Attempt attempt = managerClient.createAttempt(request, Base64.encodeToString(a, Base64.NO_WRAP));

	        	// Approve the request by verifying the authentication request
	    		String key = params[0];
            	// attempt.getSrpSalt() takes the place the salt had at registration, both as raw
            	// bytes and as the input to token.sign.
            	byte[] verifier = CryptoUtils.computeSessionDigest(clientSession, a, Base64.decode(attempt.getSrpB(), Base64.NO_WRAP),
            			attempt.getSrpSalt().getBytes("UTF-8"),
            			request.getToken().getTokenId().getBytes("UTF-8"),
            			request.getToken().sign(key, attempt.getSrpSalt()).getBytes("UTF-8")
            		);
            	// The hex digest is sent together with the push number, which the server can
            	// reject with PushNumberInvalidException.
            	String digest = CryptoUtils.toHex(verifier);
            	managerClient.verifyAttempt(request, attempt.getId(), digest, pushNumber);

            	// The result is set before the notice so the delayed finish after 1500 ms reports
            	// RESULT_OK.
            	setResult(Activity.RESULT_OK);

                uiUtils.hideProgress();
                uiUtils.showTimedNotice(R.string.notice_request_successful, R.drawable.check_blue, 1500, ApproveRequestActivity.this::finish);
                
    			return null;
    		} catch (ManagerClient.PushNumberInvalidException e) {

                uiUtils.hideProgress();

                // Show an invalid push number error
                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_invalid_push_number),
                        onInvalidPushDismiss);

                // doInBackground runs on a worker thread, so clearing the input view is posted to
                // the UI thread.
                runOnUiThread(this::refreshAfterInvalidPush);
			} catch (ManagerClient.TokenInvalidException e) {

                uiUtils.hideProgress();

                // Show an invalid token error
                switch (request.getToken().getKeyType()) {
                    case PASSCODE:
                        // Show an invalid passcode warning
                        uiUtils.showAlert(getResources().getString(R.string.warning),
                                getResources().getString(R.string.warning_invalid_passcode)
                        );

                        break;
                    case PIN:
                        // Show an invalid PIN warning
                        uiUtils.showAlert(getResources().getString(R.string.warning),
                                getResources().getString(R.string.warning_invalid_pin)
                        );

                        break;
                    default:
                        break;
                }

                runOnUiThread(this::refreshAfterInvalidToken);
			} catch (ManagerClient.TokenRevokedException e) {

                uiUtils.hideProgress();

				// Delete the token from local storage
    			databaseManager.deleteToken(request.getToken());
                databaseManager.deleteFile(request.getToken().getTokenId() + ".png");

                // Show a fatal revoked token error
                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_token_revoked),
                        onRevokedOk,
                        onRevokedDismiss);

                return null;
			} catch (HttpApiClient.ApiException e) {

                uiUtils.hideProgress();

                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_generic)
                );

                runOnUiThread(this::refreshAfterGenericError);

            } catch (IOException e) {

                uiUtils.hideProgress();

                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_connection)
                );

                runOnUiThread(this::refreshAfterConnectionError);

            } catch (Exception e) {

                uiUtils.hideProgress();

                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_generic)
                );

                runOnUiThread(this::refreshAfterUnexpectedError);
            }

			// Reached only after a recoverable failure; the returned value is always null.
			return null;
        }
    
	    /**
	     * Every refresh method clears the entry so the user can try again; they are kept separate
	     * per failure kind.
	     */
	    private void refreshAfterInvalidPush() {

	    	keyFragment.clearInput();
        }
	    
	    private void refreshAfterInvalidToken() {
	    	
	    	keyFragment.clearInput();
        }

	    private void refreshAfterGenericError() {

            keyFragment.clearInput();
        }

        private void refreshAfterConnectionError() {

            keyFragment.clearInput();
        }

        private void refreshAfterUnexpectedError() {

            keyFragment.clearInput();
        }
	}
}

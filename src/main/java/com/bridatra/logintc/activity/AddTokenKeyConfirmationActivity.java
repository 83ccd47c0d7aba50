/*
 * Confirms the PIN or passcode chosen in an earlier step, then registers the token with its
 * manager server and stores it on the device. onCreate reads the token, enrolment code and
 * expected key from the intent extras and picks a layout and CodeEntryFragment by key type; the
 * fragment reports edits and submissions back through onCodeChanged and onCodeSubmitted. A
 * matching key starts AddTokenTask, which creates the token on the server, uploads an SRP6
 * verifier and a new public key, fetches the OTP and token image, saves everything locally and
 * returns to the token list. A mismatch shows a warning, and either way of closing it ends the
 * activity with RESULT_FIRST_USER.
 */
package com.bridatra.logintc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.fragment.CodeEntryFragment;
import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.spongycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.spongycastle.crypto.digests.SHA1Digest;

import app.core.CryptoUtils;
import app.core.DatabaseManager;

public class AddTokenKeyConfirmationActivity extends LoginTCActivity implements CodeEntryFragment.CodeEntryListener {

	public static final String TAG = AddTokenKeyConfirmationActivity.class.getName();

    /**
     * The key from the "key" extra; onCodeSubmitted compares against it with String.equals, so the
     * match is exact and case-sensitive.
     */
    private String expectedKey = null;
	private Token token = null;
	private Code code = null;
	private CodeEntryFragment keyFragment = null;
    private UIUtils uiUtils = new UIUtils(AddTokenKeyConfirmationActivity.this);
	
    // Prepares the wrong {PIN|Passcode} message that is specific to the token key type (PIN or Passcode)
    private String getWrongKeyMessage() {

    	// Any key type other than PASSCODE, not only PIN, falls through to the PIN wording.
    	switch (token.getKeyType()) {
    		case PASSCODE: return getResources().getString(R.string.warning_wrong_passcode);
    		case PIN: default: return getResources().getString(R.string.warning_wrong_pin);
    	}
    }

    /**
     * List of UI Callbacks
     */

    // Handles the next button click
	private void onNextClicked(View view) {

		// Only the passcode layout wires its next button to this handler in onCreate, so it runs
		// only for passcode tokens.
		keyFragment.submit();
	}

    // Handles the warning (ok) button click
	private void onWarningOk(DialogInterface dialog, int which) {

		// Both ways of closing the mismatch warning report RESULT_FIRST_USER and leave this screen, so
		// the caller sees the same outcome for OK and back.
		setResult(RESULT_FIRST_USER);
		finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

    // Handles the warning (cancel) button click
	private void onWarningCancel(DialogInterface dialog) { // Handles the back button press on the warning

		setResult(RESULT_FIRST_USER);
		finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * Listeners
	 */
	
	@Override
	public void onCodeSubmitted(String key) {

    	// On a match the progress dialog stays up until AddTokenTask hides it, on success or on
    	// any caught failure.
    	if (key.equals(expectedKey)) { // Key entered matches the expected key from earlier steps

        	uiUtils.showProgress(getResources().getString(R.string.locking_token));

        	// A new task is built for each submission because an AsyncTask instance can be
        	// executed only once.
        	AddTokenTask addTokenTask = new AddTokenTask();			
        	addTokenTask.execute(key);
    	} else { // Key entered does not match the expected key from earlier steps

    		uiUtils.showAlert(getResources().getString(R.string.warning),
                    getWrongKeyMessage(),
                    (dialog, which) -> AddTokenKeyConfirmationActivity.this.onWarningOk(dialog, which),
                    dialog -> AddTokenKeyConfirmationActivity.this.onWarningCancel(dialog));

    	}
	}

    // Handle text input change
	@Override
	public void onCodeChanged(String key) {

		// Only the passcode layout has a next button; it is enabled only while token.validate
		// accepts the current text, and PIN entries change nothing here.
		switch(token.getKeyType()) {
			case PASSCODE:
				Button nextButton = findViewById(R.id.next_button);

                nextButton.setEnabled(token.validate(key));

				break;
			default:
		    	break;
		}
	}
	
	@Override
	public void onBackPressed() {

		// Unlike the mismatch warning, back sets no result, so the caller receives the default
		// RESULT_CANCELED.
		finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	
	/**
	 * Overridden activity life cycle methods
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		Bundle extras = getIntent().getExtras();
		// The intent must carry the "token", "code" and "key" extras, and token must be non-null
		// because its key type is read straight away.
		token = extras.getParcelable("token");
		code = extras.getParcelable("code");
		expectedKey = extras.getString("key");
		
		// keyFragment must be assigned here for every key type, since onNextClicked and the retry
		// dialogs call into it.
		switch(token.getKeyType()) {

			case PASSCODE:

				setContentView(R.layout.add_token_passcode_confirmation);

				keyFragment = (CodeEntryFragment)getSupportFragmentManager().findFragmentById(R.id.passcode_fragment);
				View nextButton = findViewById(R.id.next_button);
                nextButton.setOnClickListener(view -> AddTokenKeyConfirmationActivity.this.onNextClicked(view));

				break;

			default:

				setContentView(R.layout.add_token_pin_confirmation);

				keyFragment = (CodeEntryFragment)getSupportFragmentManager().findFragmentById(R.id.pin_fragment);

				break;
		}
	}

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
	
	
    /**
     * Runs the server calls and key generation off the main thread; doInBackground returns false
     * on every path.
     */
    private class AddTokenTask extends AsyncTask<String, Integer, Boolean> {
        
    	@Override
        protected Boolean doInBackground(String... params) {
    		
    		final DatabaseManager databaseManager = LoginTCApplication.getDatabaseManager();
    		
    		// Handles the 'Retry' button being clicked
            DialogInterface.OnClickListener onRetryOk = (dialog, which) -> AddTokenKeyConfirmationActivity.this.keyFragment.clearInput();
            
            // Handles the 'Retry' dialog being cancelled
            DialogInterface.OnCancelListener onRetryCancel = dialog -> AddTokenKeyConfirmationActivity.this.keyFragment.clearInput();

            // Stays at the generic message except for IOException, which switches it to the
            // connection message.
            int errorCodeStringResourceId = R.string.error_generic;
    		
    		try {	    		
	    		// The token returned by createToken, not the one from the extras, is the one used
	    		// for every later server call and for local storage.
	    		ManagerClient client = LoginTCApplication.getManagerClient(token.getManager());

	    		// Create the token 
	    		Token mappedToken = client.createToken(code, token);
	    		
	    		String key = params[0];	

	    		// Generate an SRP6 verifier
	    		String salt = CryptoUtils.generateRandomHex();
	    		// The verifier is g^x mod N over the shared prime and generator, with x hashed by
	    		// SHA-1 from the salt, the token id as identity and token.sign(key, salt) as
	    		// password. The salt's UTF-8 bytes are used as they are, not decoded from hex, and
	    		// the same salt string is sent to the server so ApproveRequestActivity can rebuild
	    		// identical inputs.
	    		SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
	    		generator.init(CryptoUtils.srpPrime, CryptoUtils.srpGenerator, new SHA1Digest());
	    		BigInteger verifier = generator.generateVerifier(salt.getBytes("UTF-8"), token.getTokenId().getBytes("UTF-8"), token.sign(key, salt).getBytes("UTF-8"));
	    		        
	        	// Generate the default encryption keypair
	        	KeyPair defaultKeyPair = CryptoUtils.generateKeyPair(); 
	        	
	        	// Update the token on the server
	        	client.updateToken(mappedToken, salt, Base64.encodeToString(verifier.toByteArray(), Base64.NO_WRAP), defaultKeyPair.getPublic()); 
	        	
	        	// Fetch the token code
	        	client.refreshTokenOtp(mappedToken);	        	

	            Bitmap tokenImage = client.fetchTokenImage(mappedToken);

                // The image is stored as "<tokenId>.png", the name the request and QR code screens
                // load and that revocation deletes.
                databaseManager.saveBitmap(mappedToken.getTokenId() + ".png", tokenImage);
                         
	        	// Save the token locally
	        	mappedToken.setPrivateKey(CryptoUtils.privateKeyBytes(defaultKeyPair.getPrivate()));
	        	// Both key halves are set before saveToken so the stored token holds them.
	        	mappedToken.setPublicKey(CryptoUtils.publicKeyBytes(defaultKeyPair.getPublic()));
	            
	            databaseManager.saveToken(mappedToken);

	            uiUtils.hideProgress();

	            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getApplicationWindowToken(), 0);
	            
    			// Redirect back to the token list activity
    			Intent intent = new Intent(AddTokenKeyConfirmationActivity.this, TokenListActivity.class);
    			// CLEAR_TOP removes the activities above an existing TokenListActivity, including
    			// this one; the message and type extras carry the success notice to show there.
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	    	intent.putExtra("message", getResources().getString(R.string.message_token_added));
	    		intent.putExtra("type", UIUtils.SnackbarStyle.INFO.name());
    			startActivity(intent);		
    			
    			finish();

    			return false;	    		
    		} catch (HttpApiClient.ApiException e) {

                uiUtils.hideProgress();

                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(errorCodeStringResourceId),
                        onRetryOk,
                        onRetryCancel);
			} catch (IOException e) {
                // The UnsupportedEncodingException that getBytes("UTF-8") can throw is an
                // IOException too, so it also lands here.
                errorCodeStringResourceId = R.string.error_connection;

                uiUtils.hideProgress();

                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(errorCodeStringResourceId),
                        onRetryOk,
                        onRetryCancel);
			} catch (GeneralSecurityException e) {

                uiUtils.hideProgress();

                uiUtils.showAlert(getResources().getString(R.string.error),
                        getResources().getString(errorCodeStringResourceId),
                        onRetryOk,
                        onRetryCancel);
			}    		
	  		
	  		// Reached only after a caught failure; the entered key stays in the field until the
	  		// retry dialog clears it.
	  		return false;
        }     
    }
}

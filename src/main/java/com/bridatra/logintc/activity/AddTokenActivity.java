/*
 * Lets the user type an activation code, checks it with the server, previews the token it unlocks,
 * and saves that token with fresh credentials. Submitting starts ActivationCodeTask. If the push
 * core is incomplete, a warning dialog appears, and confirming it runs ResetSessionTask before
 * FetchTokenTask; otherwise FetchTokenTask runs directly. FetchTokenTask resolves the code, its
 * manager and the token, then hands them to showTokenPreview. From the preview, SaveTokenTask
 * creates the token on the server, uploads an SRP verifier and public key, stores the result
 * locally and returns to the token list.
 */
package com.bridatra.logintc.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.client.DeviceClient;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.fragment.CodeEntryFragment;
import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Manager;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;
import app.core.CryptoUtils;
import app.core.DatabaseManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Locale;
import java.util.regex.Pattern;

import org.spongycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.spongycastle.crypto.digests.SHA1Digest;

public class AddTokenActivity extends LoginTCActivity implements CodeEntryFragment.CodeEntryListener {

    public static final String TAG = AddTokenActivity.class.getName();
    /**
     * Package-visible so PreviewNextListener can show progress through the activity before it
     * starts SaveTokenTask.
     */
    UIUtils uiUtils = new UIUtils(this);

    /**
     * FetchTokenTask calls this from a background thread, so the dialog is built by posting
     * TokenPreviewRunnable to the UI thread.
     */
    public void showTokenPreview(final Token token, final Code code, final Bitmap tokenImg) {
        this.runOnUiThread(new TokenPreviewRunnable(this, token, tokenImg, code));
    }

    @Override
    public void onCodeSubmitted(String code) {
        // The submitted code is ignored; only the layout is swapped.
        setContentView(R.layout.add_token_pin_confirmation);
    }

    @Override
    public void onCodeChanged(String input) {}

    @Override
    public void onBackPressed() {
        EditText edit_text = findViewById(R.id.confirmation_code_edit);
        edit_text.clearFocus();

        // CLEAR_TOP closes any activities above an existing token list in the task, so going back
        // does not stack a second list.
        Intent list_intent = new Intent(AddTokenActivity.this, TokenListActivity.class);
        list_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(list_intent);

        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_token);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        final Button button = findViewById(R.id.submit_confirmation_code_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress shown here is hidden by whichever task ends the chain, on success
                // or on error.
                uiUtils.showProgress(getResources().getString(R.string.checking_activation_code));
                EditText edit_text = findViewById(R.id.confirmation_code_edit);
                String value = edit_text.getText().toString();
                // The raw field text goes in as the only element of the codes array, which later
                // tasks read as codes[0].
                new ActivationCodeTask().execute(value);
            }
        });


        final EditText codeEdit = findViewById(R.id.confirmation_code_edit);

        // Upper-case text without suggestions.
        codeEdit.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        );

        // Code must be uppercase alphanumeric
        final Pattern pattern = Pattern.compile("[A-Z0-9]*");

        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = codeEdit.getText().toString();
                // Only non-matching input is rewritten, so the setText below triggers this
                // listener once more, now matching, and the loop stops.
                if (!pattern.matcher(input).matches()) {
                    input = input.toUpperCase(Locale.ENGLISH);
                    // Example: "ab-12" becomes "AB-12" after upper-casing, then "AB12" once the
                    // dash is stripped.
                    codeEdit.setText(input.replaceAll("[^A-Z0-9]", ""));
                    // Set comes after the text, not where it was before.
                    codeEdit.setSelection(codeEdit.getText().length());
                }
                // Enabled if we have the minimum length required.
                button.setEnabled(codeEdit.getText().length() >= 10);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            EditText edit_text = findViewById(R.id.confirmation_code_edit);
            edit_text.clearFocus();

            // Hide keyboard
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow((findViewById(android.R.id.content)).getApplicationWindowToken(), 0);

            Intent list_intent = new Intent(AddTokenActivity.this, TokenListActivity.class);
            list_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(list_intent);

            this.finish();
            return true;
        }

        return false;
    }
    /**
     * Decides which path to take before any code lookup; the Long result is always null and
     * carries nothing.
     */
    private class ActivationCodeTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... codes) {
            DatabaseManager dbm = LoginTCApplication.getDatabaseManager();
            // An incomplete core triggers the warning path; the lookup then waits until the user
            // confirms.
            if (!dbm.getCore().isComplete()) {
                uiUtils.hideProgress();
                // The codes array is captured so the confirm handler can pass it on unchanged.
                uiUtils.showConfirmDialog(getResources().getString(R.string.warning), getResources().getString(R.string.warning_no_push), (d, i)  -> {
                        onWarningConfirmed(codes, d, i);
                });
            } else {
                FetchTokenTask fetchTokenTask = new FetchTokenTask();
                fetchTokenTask.execute(codes);
            }
            return null;
        }

        /**
         * The dialog and answer arguments are not used. Progress is shown again because it was
         * hidden just before the dialog appeared.
         */
        private void onWarningConfirmed(String[] codes, DialogInterface dialogInterface, int whichAnswer) {
            uiUtils.showProgress(getResources().getString(R.string.checking_activation_code));
            ResetSessionTask resetSessionTask = new ResetSessionTask();
            resetSessionTask.execute(codes);
        }

        private class ResetSessionTask extends AsyncTask<String, Integer, Boolean> {

            @Override
            protected Boolean doInBackground(String... codes) {

                try {
                    // Fetching starts only after the reset returns; if the reset throws, no lookup
                    // is made and an error alert is shown.
                    LoginTCApplication.resetSession(null);

                    FetchTokenTask fetchTokenTask = new FetchTokenTask();
                    fetchTokenTask.execute(codes);

                    return true;
                }
                catch (HttpApiClient.ApiException e) {
                    Log.e(TAG, e.getMessage(), e);
                    uiUtils.hideProgress();
                    uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    uiUtils.hideProgress();
                    uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
                }

                return false;
            }
        }

        /**
         * Resolves the code into a token and a preview image, turning every failure into a hidden
         * progress indicator plus an alert.
         */
        private class FetchTokenTask extends AsyncTask<String, Integer, Object> {

            @Override
            protected Object doInBackground(String... codes) {

                DatabaseManager dbm = LoginTCApplication.getDatabaseManager();

                try {

                    DeviceClient deviceClient = LoginTCApplication.getDeviceClient();
                    // Only the first code is read; the others are ignored.
                    Code code = deviceClient.getCode(codes[0]);

                    // The code has an enclosed manager object, but we store that separately.
                    Manager manager = dbm.getManager(code.getManager().getId());
                    // A null from the database means this manager was never stored, so the device
                    // is registered with it once and the result saved; later codes from the same
                    // manager reuse the stored record.
                    if (manager == null) {
                        Log.d(TAG, "Seeing manager " + code.getManager().getId() + " for the first time");
                        manager = deviceClient.registerManagerDevice(code.getManager());
                        dbm.saveManager(manager);
                    }

                    ManagerClient managerClient = LoginTCApplication.getManagerClient(manager);

                    // Let's get the token under the current manager.
                    Token token = managerClient.getTokenForCode(code);
                    // SaveTokenTask later gets its ManagerClient from token.getManager(), so the
                    // stored manager must be attached here.
                    token.setManager(manager);

                    uiUtils.hideProgress();
                    // The image is fetched before the preview is posted, so a failed image
                    // download lands in a catch block and no preview is shown.
                    showTokenPreview(token, code, managerClient.fetchCodeImage(code));

                    return null;
                }
                catch (DeviceClient.InvalidCodeException | ManagerClient.InvalidCodeException e) {
                    Log.e(TAG, e.getMessage(), e);
                    uiUtils.hideProgress();
                    uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_invalid_activation));
                }
                catch (HttpApiClient.ApiException e) {
                    Log.e(TAG, e.getMessage(), e);
                    uiUtils.hideProgress();
                    uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    uiUtils.hideProgress();
                    uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    uiUtils.hideProgress();
                    uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
                }

                return null;
            }
        }
    }

    /**
     * secrets[0] is the key the user chose; for one-step tokens PreviewNextListener passes the
     * fixed string "one_step".
     */
    class SaveTokenTask extends AsyncTask<String, Integer, Boolean> {

        private Code code;
        private Token token;

        public SaveTokenTask(Code _code, Token _token) {
            code = _code;
            token = _token;
        }

        @Override
        protected Boolean doInBackground(String... secrets) {
            DatabaseManager dbm = LoginTCApplication.getDatabaseManager();

            try {
                ManagerClient managerClient = LoginTCApplication.getManagerClient(token.getManager());

                // The server returns the created token as t; later server calls and local storage
                // use t, while the verifier inputs come from the previewed token.
                Token t = managerClient.createToken(code, token);

                // SRP verifier: a random hex salt, the token id as identity and token.sign(secret,
                // salt) as password, using the group from CryptoUtils with SHA-1. The server
                // receives the verifier and never the secret itself.
                String salt = CryptoUtils.generateRandomHex();
                SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
                generator.init(CryptoUtils.srpPrime, CryptoUtils.srpGenerator, new SHA1Digest());
                BigInteger verifier = generator.generateVerifier(
                        salt.getBytes("UTF-8"),
                        token.getTokenId().getBytes("UTF-8"),
                        token.sign(secrets[0], salt).getBytes("UTF-8")
                );

                KeyPair keyPair = CryptoUtils.generateKeyPair();
                // toByteArray gives the verifier's two's-complement bytes, which are Base64
                // encoded on a single line, without wrapping, for the update call.
                managerClient.updateToken(t, salt, Base64.encodeToString(verifier.toByteArray(), Base64.NO_WRAP), keyPair.getPublic());

                managerClient.refreshTokenOtp(t);

                Bitmap tokenImg = managerClient.fetchTokenImage(t);

                // The image is stored under the token id with a ".png" suffix, for example
                // "abc.png" for token id "abc".
                dbm.saveBitmap(t.getTokenId() + ".png", tokenImg);
                // Both keys are set before saveToken so that the stored record holds the pair
                // whose public half went to the server.
                t.setPrivateKey(CryptoUtils.privateKeyBytes(keyPair.getPrivate()));
                t.setPublicKey(CryptoUtils.publicKeyBytes(keyPair.getPublic()));
                dbm.saveToken(t);

                uiUtils.hideProgress();

                // Hide keyboard
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow((findViewById(android.R.id.content)).getApplicationWindowToken(), 0);

                // Launch TokenListActivity
                Intent list_intent = new Intent(AddTokenActivity.this, TokenListActivity.class);
                list_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The list activity gets a message and snackbar style as extras to confirm the
                // addition.
                list_intent.putExtra("message", getResources().getString(R.string.message_token_added));
                list_intent.putExtra("type", UIUtils.SnackbarStyle.INFO.name());

                startActivity(list_intent);

                AddTokenActivity.this.finish();

                // Success and failure both return false here.
                return false;
            }
            catch (HttpApiClient.ApiException e) {
                Log.e(TAG, e.getMessage(), e);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
            }
            catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
            }
            catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
                uiUtils.hideProgress();
                uiUtils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
            }

            return false;
        }
    }
}

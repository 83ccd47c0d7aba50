/*
 * Drives the token-adding screens as a user would, against a test server with a push channel, and
 * checks the app database and the server records together. The tests cover how the activation code
 * field cleans input, that the device and its manager enrol once, the key material stored for a
 * one-step token, passcode and PIN entry with confirmation, and how key rules are merged and
 * described.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.bridatra.logintc.activity.AddTokenActivity;
import com.bridatra.logintc.activity.AddTokenKeyActivity;
import com.bridatra.logintc.activity.AddTokenKeyConfirmationActivity;
import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.client.HttpApiClient;
import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Manager;
import com.bridatra.logintc.model.Token;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class AddTokenTest extends AppTest {

    @Test
    public void activationCodeFieldRegistersDeviceAndManagerOnce() {
        AddTokenActivity add = Robolectric.buildActivity(AddTokenActivity.class).setup().get();
        EditText field = add.findViewById(R.id.confirmation_code_edit);
        Button submit = add.findViewById(R.id.submit_confirmation_code_button);
        // Input class TEXT rather than a number class, because activation codes carry letters.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        // The field upper-cases and drops characters that are not letters or digits, so "ab-12 c"
        // becomes "AB12C". Five characters keep submit disabled.
        field.setText("ab-12 c");
        assertEquals("AB12C", field.getText().toString());
        assertFalse(submit.isEnabled());

        // Ten characters enable submit, even though the server never issued this code.
        field.setText("ZZZZZZZZZZ");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // No push key was issued in this test, so the no-push warning comes first. Confirming it
        // lets activation go on.
        AlertDialog warning = alert();
        assertEquals(add.getString(R.string.warning_no_push), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a different alert instance, since alert() would otherwise return the warning
        // that is still the latest dialog.
        waitFor(() -> alert() != warning);
        assertEquals(add.getString(R.string.error_invalid_activation), shadowOf(alert()).getMessage());
        // The code was rejected, yet one device is registered and the core is complete, so
        // registration happens before the code is checked.
        assertEquals(1, server.devices.size());
        assertTrue(db.getCore().isComplete());

        field.setText(server.issueCode("example.com", "alice", "PIN", null));
        submit.performClick();
        // A valid code opens a preview with the domain, the user and the Cancel and Next buttons.
        Dialog preview = dialogWith(R.id.buttonNext);
        assertEquals(List.of("example.com", "alice", "Cancel", "Next"), texts(preview.getWindow().getDecorView()));

        addToken("example.com", "bob", Token.KeyType.ONE_STEP, null);
        addToken("other.org", "carol", Token.KeyType.ONE_STEP, null);
        // Three codes, two of them for other users and one for another domain, still leave one
        // stored manager and one enrolment on the server.
        List<Manager> managers = db.getManagers();
        assertEquals(1, managers.size());
        assertEquals(1, server.managerDevices.size());
        StandInServer.ManagerDevice device = server.managerDevices.get(managers.get(0).getClientId());
        assertEquals(device.apiKey, managers.get(0).getApiKey());

        // Changing the stored key directly keeps the manager enrolled, so getManagerClient skips
        // registration and sends the wrong key, which the server answers with 401.
        db.db.execSQL("UPDATE managers SET apiKey = ?", new Object[] {"wrong"});
        Code unauthorized = new Code(server.issueCode("example.com", "dave", "PIN", null));
        HttpApiClient.ApiException error = assertThrows(HttpApiClient.ApiException.class,
                () -> LoginTCApplication.getManagerClient(db.getManagers().get(0)).getTokenForCode(unauthorized));
        assertEquals(401, (int) error.getStatusCode());
    }

    @Test
    public void oneStepTokenIsCreatedStoredAndListed() {
        Token token = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        StandInServer.TokenRecord record = server.tokens.get(token.getTokenId());
        // The server keeps an SRP verifier and a URL-safe, unwrapped Base64 public key equal to
        // the token's bytes. It also shares the OTP seed, and a PNG named after the token id is
        // written to the app's files.
        assertNotNull(record.srpV);
        assertEquals(Base64.encodeToString(token.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP), record.publicKey);
        assertNotNull(token.getPrivateKey());
        assertEquals(record.otpSeed, token.getOtpSeed());
        assertTrue(token.getOtpEnabled());
        assertEquals(Token.KeyType.ONE_STEP, token.getKeyType());
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(token.getTokenId() + ".png").exists());

        TokenListActivity list = Robolectric.buildActivity(TokenListActivity.class, listIntent).setup().get();
        // The list opened by the last add shows the token-added message, then the domain.
        waitFor(() -> texts(list).contains(list.getString(R.string.message_token_added)));
        assertTrue(texts(list).contains("example.com"));
    }

    @Test
    public void passcodeFollowsThePolicyAndMustBeConfirmed() {
        // Issuing the push key up front avoids the no-push warning. The last argument of issueCode
        // sets a minimum length of 6.
        push.issueKey();
        activateAndGoOn(server.issueCode("example.com", "alice", "PASSCODE", 6));

        AddTokenKeyActivity key = next(AddTokenKeyActivity.class);
        EditText passcode = key.findViewById(R.id.edittext_passcode);
        // Five digits keep Next disabled, and Done shows a toast naming the required length of 6.
        passcode.setText("12345");
        assertFalse(key.findViewById(R.id.next_button).isEnabled());
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(key.getString(R.string.key_violation_passcode_length, "6"), ShadowToast.getTextOfLatestToast());
        passcode.setText("123456");
        assertTrue(key.findViewById(R.id.next_button).isEnabled());
        key.findViewById(R.id.next_button).performClick();

        AddTokenKeyConfirmationActivity mismatch = next(AddTokenKeyConfirmationActivity.class);
        // A different confirmation gives the wrong-passcode alert. Confirming it closes the
        // confirmation screen, and no token is stored.
        enterKey(mismatch, Token.KeyType.PASSCODE, "654321");
        assertEquals(mismatch.getString(R.string.warning_wrong_passcode), shadowOf(alert()).getMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(mismatch::isFinishing);
        assertTrue(db.getAllTokens().isEmpty());

        // The key screen still holds "123456", so Next opens a new confirmation screen.
        key.findViewById(R.id.next_button).performClick();
        enterKey(next(AddTokenKeyConfirmationActivity.class), Token.KeyType.PASSCODE, "123456");
        assertEquals(TokenListActivity.class.getName(), nextStarted().getComponent().getClassName());
        Token token = db.getAllTokens().get(0);
        assertEquals(Token.KeyType.PASSCODE, token.getKeyType());
        assertNotNull(server.tokens.get(token.getTokenId()).srpV);
    }

    @Test
    public void pinEntryKeepsToFourDigits() {
        push.issueKey();
        activateAndGoOn(server.issueCode("example.com", "alice", "PIN", null));

        AddTokenKeyActivity key = next(AddTokenKeyActivity.class);
        enterKey(key, Token.KeyType.PIN, "1234");
        // Four digits are enough to go on, and the PIN travels as the "key" extra.
        assertEquals("1234", nextStarted().getStringExtra("key"));
        EditText first = key.getWindow().getDecorView().findViewWithTag("digit_1");
        EditText last = key.getWindow().getDecorView().findViewWithTag("digit_4");
        // With all four digits filled, focus asked for by the first digit field ends on the
        // fourth.
        first.requestFocus();
        assertTrue(last.hasFocus());
        last.setText("5");
        // Delete clears the last digit, and typing "6" completes the PIN again as "1236".
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("", last.getText().toString());
        last.setText("6");
        assertEquals("1236", nextStarted().getStringExtra("key"));
    }

    @Test
    public void keyRulesKeepTheStricterMinimumAndSayWhatIsWrong() {
        Token passcode = new Token();
        passcode.setKeyType(Token.KeyType.PASSCODE);
        // A passcode minimum of 6 rejects 5 characters and accepts 6, and the first effective rule
        // names 6 characters.
        passcode.setRules(List.of(Token.RuleFactory.create("minLength", Map.of("value", "6"))));
        assertFalse(passcode.validate("12345"));
        assertTrue(passcode.validate("123456"));
        assertEquals("The passcode must have at least 6 characters.",
                passcode.getEffectiveRules().get(0).getViolationMessage(Token.KeyType.PASSCODE, "12345"));

        Token pin = new Token();
        // A PIN minimum of 2 is overruled by a stricter minimum of 4, so "123" fails. The rule at
        // index 1 of the effective rules reports the 4-digit minimum.
        pin.setRules(List.of(Token.RuleFactory.create("minLength", Map.of("value", "2"))));
        assertFalse(pin.validate("123"));
        assertTrue(pin.validate("1234"));
        assertEquals("The PIN must have at least 4 digits.",
                pin.getEffectiveRules().get(1).getViolationMessage(Token.KeyType.PIN, "123"));
    }
}

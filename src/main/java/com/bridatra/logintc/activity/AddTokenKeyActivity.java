/*
 * Collects the PIN or passcode for a token that needs a key, checks it against the token's rules
 * and forwards it for confirmation. onCreate reads the token and code extras and picks a layout
 * and CodeEntryFragment by key type. The fragment reports edits and submissions through the
 * CodeEntryListener callbacks. When all rules pass, the key, token and code go to
 * AddTokenKeyConfirmationActivity.
 */
package com.bridatra.logintc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.bridatra.logintc.R;
import com.bridatra.logintc.fragment.CodeEntryFragment;
import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;

public class AddTokenKeyActivity extends LoginTCActivity implements CodeEntryFragment.CodeEntryListener {

    private Token token = null;
    private Code code = null;
    private UIUtils uiUtils = new UIUtils(this);
    private CodeEntryFragment inputFragment = null;

    private void onNextClicked(View view) {
        // The Next button does not read the input itself; it asks the fragment to submit, which
        // calls back into onCodeSubmitted.
        inputFragment.submit();
    }

    @Override
    public void onCodeSubmitted(String input) {
        // Rules are checked in order; the first failing one shows its message and stops, so every
        // rule must pass before moving on.
        for (Token.Rule rule : token.getEffectiveRules()) {
            if (!rule.isValid(input)) {
                uiUtils.showMessage(rule.getViolationMessage(token.getKeyType(), input));
                return;
            }
        }

        Intent intent = new Intent(this, AddTokenKeyConfirmationActivity.class);
        intent.putExtra("key", input);
        intent.putExtra("token", token);
        intent.putExtra("code", code);
        // Request code 0 is used, and results come back to the empty onActivityResult, so they are
        // ignored.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCodeChanged(String input) {
        // Only the passcode layout wires a Next button, so live validation runs for that key type
        // alone.
        if (token.getKeyType() == Token.KeyType.PASSCODE) {
            Button nextButton = (Button)findViewById(R.id.next_button);
            nextButton.setEnabled(token.validate(input));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // getExtras returns null when the intent carries no extras, and the lines below then
        // throw; callers must pass "token" and "code".
        Bundle extras = getIntent().getExtras();
        token = extras.getParcelable("token");
        code = extras.getParcelable("code");

        switch (token.getKeyType()) {
            case PASSCODE:
                setContentView(R.layout.add_token_passcode);
                inputFragment = (CodeEntryFragment) getSupportFragmentManager().findFragmentById(R.id.passcode_fragment);
                findViewById(R.id.next_button).setOnClickListener((v) -> {
                            onNextClicked(v);
                        }
                );
                break;
            default:
                setContentView(R.layout.add_token_pin);
                // Any key type other than PASSCODE, ONE_STEP included, falls through to the PIN
                // layout.
                inputFragment = (CodeEntryFragment) getSupportFragmentManager().findFragmentById(R.id.pin_fragment);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return false;
    }    
}

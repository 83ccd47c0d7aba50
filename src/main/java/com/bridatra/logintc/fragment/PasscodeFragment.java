package com.bridatra.logintc.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatra.logintc.R;

/**
 * A {@link CodeEntryFragment} for entering a passcode.
 */
public class PasscodeFragment extends CodeEntryFragment {
    private EditText passcodeField = null;


    /**
     * Handle the editor action for the passcode input.
     *
     * @param view The view that changed
     * @param actionId The editing action made
     * @param event The event responsible for this change
     * @return Whether or not the listener consumed the event
     */
    private boolean handleEditorAction(TextView view, int actionId, KeyEvent event) {
        // Every editor action submits the current text. Returning true consumes it, so the
        // keyboard's default action does not run.
        listener.onCodeSubmitted(passcodeField.getText().toString());
        return true;
    }


    /**
     * Clear any input provided by the user.
     */
    @Override
    public void clearInput() {
        passcodeField.setText("");
    }

    /**
     * Create the passcode EditText view and hook up the handlers for changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.passcode_fragment, container, false);

        passcodeField = (EditText)v.findViewById(R.id.edittext_passcode);


        // Keeps the inherited code in step with the field on every edit, so submit() sends what is
        // shown.
        passcodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Update our representation of the current code entered.
                code = passcodeField.getText().toString();

                listener.onCodeChanged(passcodeField.getText().toString());
            }
        });

        final PasscodeFragment fragment = this;
        passcodeField.setOnEditorActionListener((textView, actionId, keyEvent) -> fragment.handleEditorAction(textView, actionId, keyEvent));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An entered passcode never survives leaving and returning. setText("") also fires
        // afterTextChanged, which resets code and sends "" to the listener.
        clearInput();
    }
}

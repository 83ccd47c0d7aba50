package com.bridatra.logintc.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridatra.logintc.R;

import java.util.ArrayList;

/**
 * A {@link CodeEntryFragment} for entering a four digit PIN.
 */
public class PinFragment extends CodeEntryFragment {
    public static final String TAG = PinFragment.class.getName();

    /**
     * Replaced in onCreateView. List index i holds digit i+1 of code, so code.length() is the
     * index of the next empty field.
     */
    ArrayList<EditText> digitFields = new ArrayList(4);

    /**
     * Handle change of focus of the digit fields.
     *
     * @param view The view that changed
     * @param hasFocus Whether focus changed or not
     */
    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            // Once a field gains focus, move the focus to the next field to be filled in, or to
            // the last field once all four are.
            int next = Math.min(code.length(), digitFields.size() - 1);
            if (next != digitFields.indexOf(view)) {
                digitFields.get(next).requestFocus();
            }
        }
    }

    /**
     * Handle when the user hits the backspace key.
     *
     * @param v The view that changed
     * @param keyCode The key code of the key being pressed
     * @param event The event associated with this action
     * @return Whether or not the listener consumed the event
     */
    private boolean onKeyPressed(View v, int keyCode, KeyEvent event) {
        // Figure out when a backspace occurs because the TextWatcher won't detect when these occur.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Both key down and key up arrive; acting only on up removes one digit per press.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Only remove a digit if one has been entered.
                if (code.length() >= 1) {
                    code = code.substring(0, code.length() - 1);
                    // setText("") re-enters the TextWatcher with empty text, which it ignores.
                    digitFields.get(code.length()).setText("");
                    digitFields.get(code.length()).requestFocus();
                    listener.onCodeChanged(code);
                }
            }
        }

        // Returning false lets the field handle the delete key normally too.
        return false;
    }


    /**
     * Clear any input provided by the user and put the focus back at the
     * beginning of the field(s).
     */
    @Override
    public void clearInput() {
        // Reset before the fields are cleared; each setText("") fires the watcher with empty text,
        // which changes nothing.
        code = "";

        // Clean all the fields and set focus to the first one.

        for (EditText digit : digitFields) {
            digit.setText("");
        }

        // Needs onCreateView to have filled digitFields first.
        digitFields.get(0).requestFocus();
    }


    /**
     * Create the series of PIN EditText views and hook up the handlers for
     * changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pin_fragment, container, false);


        // Bind a focus change listener to all of the fields to make sure that focus is always set
        // to the next field to be filled in.  Don't allow the user to jump in.

        final PinFragment fragment = this;

        View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> fragment.onFocusChanged(view, hasFocus);


        // When any digit in the PIN has been changed, replace it with an asterix and advance focus
        // to the next digit field appropriately.

        TextWatcher digitChangedListener = new TextWatcher() {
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
                String value = s.toString();

                // We always want to make sure that the text in the box is an '*'.  If it isn't,
                // we need to assume that a manual change was made and we need to update the code.
                // If we receive a message like this, we know the new character is at the beginning
                // of the string.
                if (!value.equals("*")) {
                    // If it has text, add the digit on and then replace it.
                    if (value.length() >= 1) {
                        // Append the left-most character to the code.
                        code += value.substring(0, 1);


                        // If they typed past the end of the code, drop the extra character and put
                        // the asterix back in the field.
                        if (code.length() > 4) {
                            code = code.substring(0, 4);
                            // Set to empty and then add the asterix.
                            s.clear();
                            // Both edits re-enter afterTextChanged; the empty value and "*" are
                            // both ignored there, so this does not loop.
                            s.append("*");
                        } else {
                            // Always set the current one.
                            digitFields.get(code.length() - 1).setText("*");
                            // If we are complete, enter the code, otherwise jump to the next field.
                            if (code.length() >= 4) {
                                // The setText("*") above re-enters the watcher and is ignored.
                                // Typing 7 into the empty first field sets code to "7", shows "*"
                                // there and moves focus to the second field.
                                listener.onCodeChanged(code);
                                listener.onCodeSubmitted(code);
                            } else {
                                // Jump to the next field to be filled in.
                                digitFields.get(code.length()).requestFocus();
                                listener.onCodeChanged(code);
                            }
                        }
                    }
                }
            }
        };


        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return fragment.onKeyPressed(view, keyCode, keyEvent);
            }
        };


        // Build the list of digit fields.
        digitFields = new ArrayList();

        // We need to hook up these handlers to each field.
        for (int i = 1; i < 5; i++) {
            // The layout must hold views tagged digit_1 to digit_4; tag i goes to list index i-1.
            EditText field = v.findViewWithTag("digit_" + i);

            // One instance of each listener serves all four fields.
            field.setOnFocusChangeListener(onFocusChangeListener);
            field.addTextChangedListener(digitChangedListener);
            field.setOnKeyListener(onKeyListener);

            digitFields.add(field);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        clearInput();
    }
}

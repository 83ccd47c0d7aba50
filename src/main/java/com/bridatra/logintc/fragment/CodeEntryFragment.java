package com.bridatra.logintc.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * CodeEntryFragment is "base" implementation for Fragments which provide a UI for collecting either
 * a passcode or a PIN.
 */
public abstract class CodeEntryFragment extends Fragment {
    /**
     * Null until onAttach, so submit() and the input handlers need the fragment to be attached.
     */
    protected CodeEntryListener listener = null;
    protected String code = "";

    public interface CodeEntryListener {
        void onCodeSubmitted(String code);
        void onCodeChanged(String code);
    }


    /**
     * Clear any input provided by the user.
     */
    public abstract void clearInput();

    /**
     * Submit the code entered so far to the listener.
     */
    public void submit() {
        // Sends code as it stands, which may be shorter than a full PIN.
        listener.onCodeSubmitted(code);
    }

    /**
     * Use the context this fragment is attached to as its listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement CodeEntryListener, or attaching throws
        // ClassCastException.
        this.listener = (CodeEntryFragment.CodeEntryListener)context;
    }
}

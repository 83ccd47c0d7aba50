/*
 * Base for fragments that collect a key as a string and pass it to their host on submit; the host
 * context must implement Callback, or onAttach throws ClassCastException.
 */
package com.bridatra.logintc.fragment;

import android.content.Context;
import androidx.fragment.app.Fragment;

public abstract class KeyFragment extends Fragment {

    protected String input = "";
    protected Callback listener = null;

    public void submit() {
        // Needs onAttach to have run first, since listener starts as null.
        this.listener.onSubmit(this.input);
    }

    public abstract void refresh();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (Callback) context;
    }

    public interface Callback {

        public void onSubmit(String result);

        public void onCancel(String result);

    }

}

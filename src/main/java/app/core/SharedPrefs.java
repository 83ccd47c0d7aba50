/*
 * Static getters and setters for one private preferences file, looked up by the same name through
 * the application context on every call.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatra.logintc.LoginTCApplication;

public class SharedPrefs {
    /**
     * Returns defaultValue when the key is absent; a value stored under the key with a different
     * type makes the getter throw ClassCastException.
     */
    public static String getStringPref(String key, String defaultValue) {
        SharedPreferences sharedPrefs = LoginTCApplication.getContext().getSharedPreferences("com.bridatra.logintc.preferences", Context.MODE_PRIVATE);
        return sharedPrefs.getString(key, defaultValue);
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        SharedPreferences sharedPrefs = LoginTCApplication.getContext().getSharedPreferences("com.bridatra.logintc.preferences", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    public static void putStringPref(String key, String value) {
        SharedPreferences sharedPrefs = LoginTCApplication.getContext().getSharedPreferences("com.bridatra.logintc.preferences", Context.MODE_PRIVATE);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        sharedPrefs.edit().putString(key, value).apply();
    }

    public static void putBooleanPref(String key, boolean value) {
        SharedPreferences sharedPrefs = LoginTCApplication.getContext().getSharedPreferences("com.bridatra.logintc.preferences", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean(key, value).apply();
    }
}

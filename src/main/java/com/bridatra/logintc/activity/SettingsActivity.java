/*
 * Hosts the app's preference screen. onCreate adds a SettingsFragment to the content container
 * once, and the up arrow closes the activity. The fragment loads the preferences from XML, opens
 * the diagnostics and license screens when those entries are tapped, and shows the app's version
 * name as the version entry's summary.
 */
package com.bridatra.logintc.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;

public class SettingsActivity extends LoginTCActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            SettingsFragment prefs = new SettingsFragment();
            transaction.add(R.id.content_wrapper, prefs);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply closes this screen instead of navigating to a declared parent.
                finish();
                return true;
            default:
                return false;
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
            // These keys must exist in the preferences XML, because findPreference returns null
            // for an unknown key.
            findPreference("pref_diagnostics").setOnPreferenceClickListener(p -> onDiagnosticsClicked(p));
            findPreference("pref_license").setOnPreferenceClickListener(p -> onLicenseClicked(p));
            // The version entry only shows the version name as its summary and has no click
            // handler.
            findPreference("pref_version").setSummary(LoginTCApplication.getVersionName());
        }

        private boolean onDiagnosticsClicked(Preference preference) {
            Intent intent = new Intent(LoginTCApplication.getContext(), DiagnosticsActivity.class);
            startActivity(intent);

            // Returning true marks the click as handled.
            return true;
        }

        private boolean onLicenseClicked(Preference preference) {
            Intent intent = new Intent(LoginTCApplication.getContext(), LicenseActivity.class);
            startActivity(intent);

            // Returning true marks the click as handled, the same as for diagnostics.
            return true;
        }
    }
}

/*
 * Checks the settings screen, the bundled license page and the diagnostics push round trip under
 * Robolectric. The icon helper returns the drawable resource an ImageView was loaded from, or 0
 * when it shows nothing, so results compare directly to check_blue and cross_red. Each diagnostics
 * screen sends a push through the test server and waits for it to return. The test then either
 * delivers that push as is, alters its message before sending it back, or never delivers it.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bridatra.logintc.activity.DiagnosticsActivity;
import com.bridatra.logintc.activity.LicenseActivity;
import com.bridatra.logintc.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class SettingsTest extends AppTest {

    private static int icon(DiagnosticsActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The first instance saves its state and the second is set up from it. The content wrapper
     * must still hold exactly one child, so restoring does not add a second settings fragment.
     */
    @Test
    public void settingsListDiagnosticsLicenseAndVersion() {
        Bundle state = new Bundle();
        Robolectric.buildActivity(SettingsActivity.class).setup().saveInstanceState(state);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup(state).get();
        // The version text "1.0" appears asynchronously, so it is polled for before anything else
        // is checked.
        waitFor(() -> texts(settings).contains("1.0"));
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.content_wrapper)).getChildCount());
        assertTrue(texts(settings).containsAll(List.of("Diagnostics", "License", "Version")));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_wrapper);
        // The preference click listeners are called directly; each must start its own activity.
        fragment.findPreference("pref_diagnostics").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("pref_diagnostics"));
        assertEquals(DiagnosticsActivity.class.getName(), nextStarted().getComponent().getClassName());
        fragment.findPreference("pref_license").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("pref_license"));
        assertEquals(LicenseActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void licenseShowsTheBundledNotices() throws Exception {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        WebView web = license.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.html", url);
        // The page-finished callback is invoked directly, and after it the WebView must be
        // visible; the asset is then read to check its text.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        try (InputStream page = license.getAssets().open("license.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Apache License 2.0"));
        }
    }

    @Test
    public void diagnosticsVerifyTheMessageThatComesBack() {
        // A push key is issued before the three diagnostics screens start, which check an echoed,
        // an altered and an undelivered message in turn.
        push.issueKey();
        DiagnosticsActivity echoed = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        waitFor(() -> push.deliver(server) == 1);
        waitFor(() -> icon(echoed, R.id.diagnostics_verified_icon) == R.drawable.check_blue);
        assertEquals(R.drawable.check_blue, icon(echoed, R.id.diagnostics_received_icon));

        DiagnosticsActivity altered = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        // A one-element array lets the polling lambda keep the pushes it took, since a lambda
        // cannot assign a captured local.
        List<Map<String, String>>[] pushes = new List[1];
        waitFor(() -> !(pushes[0] = server.takePushes()).isEmpty());
        // Changing only the message field keeps the received icon blue but must turn the verified
        // icon red.
        pushes[0].get(0).put("message", "another");
        push.send(pushes[0].get(0));
        waitFor(() -> icon(altered, R.id.diagnostics_verified_icon) == R.drawable.cross_red);
        assertEquals(R.drawable.check_blue, icon(altered, R.id.diagnostics_received_icon));

        DiagnosticsActivity silent = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        waitFor(() -> !server.takePushes().isEmpty());
        // Nothing is delivered. After the main looper is advanced 15 seconds, both icons must be
        // red, so the screen gives up within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(R.drawable.cross_red, icon(silent, R.id.diagnostics_received_icon));
        assertEquals(R.drawable.cross_red, icon(silent, R.id.diagnostics_verified_icon));
    }
}

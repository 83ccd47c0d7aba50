/*
 * Drives the token list screen through several cases: the empty state, rows with grouped OTP codes
 * and icons, menu actions and an offline refresh. It also covers shutdown of the adapter's
 * scheduler, server sync on refresh, a two-step revoke through the list's action mode, push-key
 * registration and retry, and the version 3 key migration. The list helper waits for the options
 * menu to exist before returning the activity. listView measures and lays the list out at 480 by
 * 800 so its row views exist before texts or children are read.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridatra.logintc.activity.AddTokenActivity;
import com.bridatra.logintc.activity.QRCodeScanActivity;
import com.bridatra.logintc.activity.RequestActivity;
import com.bridatra.logintc.activity.SettingsActivity;
import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import app.core.CryptoUtils;
import app.core.SharedPrefs;

public class TokenListTest extends AppTest {

    private static TokenListActivity list(Intent intent) {
        TokenListActivity activity = Robolectric.buildActivity(TokenListActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(activity).getOptionsMenu() != null);
        return activity;
    }

    private static ListView listView(TokenListActivity activity) {
        ListView view = activity.findViewById(android.R.id.list);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private static void refresh(TokenListActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    }

    @Test
    public void listShowsTokensWithCodesAndMenus() throws Exception {
        // The message and type extras make the empty list show "Hello" in the WARNING style. With
        // no tokens, the add button is visible and refresh is missing from the menu.
        TokenListActivity empty = list(new Intent(RuntimeEnvironment.getApplication(), TokenListActivity.class)
                .putExtra("message", "Hello").putExtra("type", UIUtils.SnackbarStyle.WARNING.name()));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_button_add_token).getVisibility());
        waitFor(() -> texts(empty).contains("Hello"));
        empty.findViewById(R.id.add_token_button).performClick();
        assertEquals(AddTokenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(shadowOf(empty).getOptionsMenu().findItem(R.id.menu_refresh));

        Token otp = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        Token plain = addToken("other.org", "bob", Token.KeyType.ONE_STEP, null);
        // OTP is turned off for the second token on the server and locally. Its icon file is
        // deleted, so its row falls back to R.drawable.token_icon.
        server.tokens.get(plain.getTokenId()).otpEnabled = false;
        plain.setOtpEnabled(false);
        db.saveToken(plain);
        RuntimeEnvironment.getApplication().deleteFile(plain.getTokenId() + ".png");

        // Counters are taken on both sides of building the list. If they differ and the row does
        // not match the earlier code, the code for the later counter is expected instead.
        Long before = CryptoUtils.currentTotpCounter(2500L);
        TokenListActivity activity = list(null);
        ListView view = listView(activity);
        List<String> rows = texts(view);
        Long after = CryptoUtils.currentTotpCounter(2500L);
        String code = CryptoUtils.generateTotpCode(otp, before);
        if (!after.equals(before) && !rows.get(2).equals(code.substring(0, 3) + " " + code.substring(3))) {
            code = CryptoUtils.generateTotpCode(otp, after);
        }
        // The code is shown as two groups of three, so "123456" appears as "123 456"; the second
        // row, without OTP, shows only its domain and user.
        assertEquals(List.of("example.com", "alice", code.substring(0, 3) + " " + code.substring(3), "?", "other.org", "bob"), rows);
        assertNotNull(view.getChildAt(0).findViewById(R.id.otp_spinner));
        assertNull(view.getChildAt(1).findViewById(R.id.otp_spinner));
        // The fallback icon is identified by the drawable resource its bitmap was created from.
        Bitmap fallback = ((BitmapDrawable) ((ImageView) view.getChildAt(1).findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(R.drawable.token_icon, shadowOf(fallback).getCreatedFromResId());

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh));
        shadowOf(activity).clickMenuItem(R.id.menu_scan_qrcode);
        assertEquals(QRCodeScanActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // With no active network, refresh shows the connection warning text.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        refresh(activity);
        assertTrue(texts(activity).contains(activity.getString(R.string.warning_connection)));

        // A separate list is built and destroyed. The adapter's private scheduler, read by
        // reflection, must then be shut down so the executor does not outlive the activity.
        ActivityController<TokenListActivity> closed = Robolectric.buildActivity(TokenListActivity.class).setup();
        Field adapter = TokenListActivity.class.getDeclaredField("tokenAdapter");
        adapter.setAccessible(true);
        Object tokenAdapter = adapter.get(closed.get());
        Field scheduler = tokenAdapter.getClass().getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        closed.destroy();
        assertTrue(((ScheduledExecutorService) scheduler.get(tokenAdapter)).isShutdown());
    }

    /**
     * Local state is made to differ from the server before refresh. The token "unknown" is deleted
     * locally but stays on the server, and the local copy of the second token loses its OTP seed
     * and flag. A copy of it saved as "tgone" is unknown to the server.
     */
    @Test
    public void refreshSyncsTokensAndOpensThePendingRequest() {
        Token unknown = addToken("other.org", "bob", Token.KeyType.ONE_STEP, null);
        db.deleteToken(unknown);
        Token token = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        String seed = token.getOtpSeed();
        token.setOtpSeed(null);
        token.setOtpEnabled(false);
        db.saveToken(token);
        Token gone = db.getToken(token.getTokenId());
        gone.setTokenId("tgone");
        db.saveToken(gone);

        TokenListActivity activity = list(null);
        refresh(activity);
        // Refresh must remove "tgone", leave the deleted token absent and restore the seed and OTP
        // flag. It must also report the removed copy, which shares example.com/alice, as revoked
        // in a dialog.
        waitFor(() -> texts(activity).contains(activity.getString(R.string.token_list_no_pending_requests)));
        assertNull(db.getToken("tgone"));
        assertNull(db.getToken(unknown.getTokenId()));
        assertEquals(seed, db.getToken(token.getTokenId()).getOtpSeed());
        assertTrue(db.getToken(token.getTokenId()).getOtpEnabled());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notice_token_revoked, "example.com", "alice"), shadowOf(notice).getMessage());

        // With a request pending on the server, refresh starts RequestActivity with that Request
        // as the "request" parcelable extra.
        String requestId = server.openRequest(token.getTokenId(), new HashMap<>());
        refresh(activity);
        Intent request = nextStarted();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(requestId, ((com.bridatra.logintc.model.Request) request.getParcelableExtra("request")).getId());

        // With the server stopped, refresh ends in an error dialog whose message starts with
        // "Could not reach the server".
        server.stop();
        refresh(activity);
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Could not reach the server"));
    }

    @Test
    public void revokeAsksTwiceThenRevokesOnTheServer() throws Exception {
        Token token = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        File icon = RuntimeEnvironment.getApplication().getFileStreamPath(token.getTokenId() + ".png");
        assertTrue(icon.exists());
        TokenListActivity activity = list(null);
        ListView view = listView(activity);
        // Checking row 0 starts the list's multi-choice action mode.
        view.setItemChecked(0, true);

        // The private callback and current mode of AbsListView are read by reflection, and the
        // mode's first menu item is clicked through the callback.
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        callback.setAccessible(true);
        mode.setAccessible(true);
        ActionMode actionMode = (ActionMode) mode.get(view);
        ((ActionMode.Callback) callback.get(view)).onActionItemClicked(actionMode, actionMode.getMenu().getItem(0));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmation_revoke_one, "example.com", "alice"), shadowOf(first).getMessage());
        // Confirming the first dialog brings up a second one, and the revoke goes ahead only after
        // that one is confirmed too.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Afterwards the server marks the token revoked, the local table is empty and the icon
        // file is gone.
        waitFor(() -> texts(activity).contains(activity.getString(R.string.message_token_revoked)));
        assertTrue(server.tokens.get(token.getTokenId()).revoked);
        assertTrue(db.getAllTokens().isEmpty());
        assertFalse(icon.exists());
    }

    /**
     * Issuing a key registers exactly one device and stores its id as the core client id. A second
     * key issued while the core API key is wrong does not sync and leaves the server key
     * unchanged. Once the key is restored, opening the list retries and updates the same device
     * with the second key.
     */
    @Test
    public void pushKeyIsRegisteredThenUpdatedAndRetriedWhenUnsynced() {
        String first = push.issueKey();
        assertEquals(1, server.devices.size());
        String deviceId = server.devices.keySet().iterator().next();
        assertEquals(deviceId, db.getCore().getClientId());
        assertEquals(first, server.devices.get(deviceId).pushKey);

        String apiKey = db.getCore().getApiKey();
        db.db.execSQL("UPDATE cores SET apiKey = ?", new Object[] {"wrong"});
        String second = push.issueKey();
        // Each getBooleanPref default is the opposite of the expected value, so the assert passes
        // only if the preference was actually written.
        assertFalse(SharedPrefs.getBooleanPref("isFcmTokenSynced", true));
        assertEquals(first, server.devices.get(deviceId).pushKey);

        db.db.execSQL("UPDATE cores SET apiKey = ?", new Object[] {apiKey});
        list(null);
        waitFor(() -> SharedPrefs.getBooleanPref("isFcmTokenSynced", false));
        assertEquals(second, server.devices.get(deviceId).pushKey);
        assertEquals(1, server.devices.size());
    }

    /**
     * A token stored as version 3, with no key pair locally and no public key on the server, is
     * migrated when the list opens. It becomes version 4 with a new key pair, and the server gets
     * its public key as URL-safe Base64 with no line wrapping.
     */
    @Test
    public void versionThreeTokensGetKeysAndTheServerTheirPublicKey() {
        Token token = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        db.deleteToken(token);
        token.setVersion(3);
        token.setPrivateKey(null);
        token.setPublicKey(null);
        db.saveToken(token);
        server.tokens.get(token.getTokenId()).publicKey = null;

        list(null);
        waitFor(() -> server.tokens.get(token.getTokenId()).publicKey != null);
        Token migrated = db.getToken(token.getTokenId());
        assertEquals(4, migrated.getVersion());
        assertNotNull(migrated.getPrivateKey());
        assertEquals(android.util.Base64.encodeToString(migrated.getPublicKey(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP),
                server.tokens.get(token.getTokenId()).publicKey);
    }
}

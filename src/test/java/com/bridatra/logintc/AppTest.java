package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import com.bridatra.logintc.activity.AddTokenActivity;
import com.bridatra.logintc.activity.AddTokenKeyActivity;
import com.bridatra.logintc.activity.AddTokenKeyConfirmationActivity;
import com.bridatra.logintc.model.Token;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.DatabaseManager;
import standin.PushChannel;
import standin.StandInServer;

/**
 * Each test gets its own database, the server stand-in with the stored core pointed at it, and the
 * push channel.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;
    protected PushChannel push;
    protected DatabaseManager db;
    /** The token list as the last added token opened it. */
    protected Intent listIntent;

    /** Frames wait for the clock, so that running animations do not drive it on. */
    @Before
    public void startServer() throws Exception {
        ShadowChoreographer.setPaused(true);
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StandInServer();
        db = LoginTCApplication.getDatabaseManager();
        db.db.execSQL("UPDATE cores SET protocol = ?, host = ?, port = ?", new Object[] {"http", "127.0.0.1", server.getPort()});
        push = new PushChannel();
    }

    /** Lets shown snackbars time out: their manager outlives the test. */
    @After
    public void stopServer() {
        server.stop();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper, its clock keeping step, until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The texts of the shown text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The next screen the app started, passing over the system's permission requests. */
    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    /** Starts the screen the app asked for next, which must be of the given class. */
    protected static <T extends Activity> T next(Class<T> activityClass) {
        Intent intent = nextStarted();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected static Dialog dialogWith(int viewId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The alert on screen, other than progress. */
    protected static AlertDialog alert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a PIN digit by digit, or a passcode followed by Next. */
    protected static void enterKey(Activity activity, Token.KeyType keyType, String key) {
        if (keyType == Token.KeyType.PASSCODE) {
            ((EditText) activity.findViewById(R.id.edittext_passcode)).setText(key);
            activity.findViewById(R.id.next_button).performClick();
        } else {
            for (int i = 0; i < key.length(); i++) {
                ((EditText) activity.getWindow().getDecorView().findViewWithTag("digit_" + (i + 1)))
                        .setText(key.substring(i, i + 1));
            }
        }
    }

    /** Types the activation code on a new activation screen, submits it and goes on from the preview. */
    protected static void activateAndGoOn(String code) {
        AddTokenActivity add = Robolectric.buildActivity(AddTokenActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.confirmation_code_edit)).setText(code);
        add.findViewById(R.id.submit_confirmation_code_button).performClick();
        dialogWith(R.id.buttonNext).findViewById(R.id.buttonNext).performClick();
    }

    /** Adds a token as a user does: push key, activation code, preview, then the key twice. */
    protected Token addToken(String domain, String user, Token.KeyType keyType, String key) {
        if (!db.getCore().isComplete()) {
            push.issueKey();
        }
        activateAndGoOn(server.issueCode(domain, user, keyType.name(), null));
        if (keyType != Token.KeyType.ONE_STEP) {
            enterKey(next(AddTokenKeyActivity.class), keyType, key);
            Activity confirmation = next(AddTokenKeyConfirmationActivity.class);
            enterKey(confirmation, keyType, key);
        }
        listIntent = nextStarted();
        List<Token> tokens = db.getAllTokens();
        return tokens.get(tokens.size() - 1);
    }
}

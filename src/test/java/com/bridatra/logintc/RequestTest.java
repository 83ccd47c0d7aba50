/*
 * Exercises login requests from push to answer under Robolectric. Requests are opened on the test
 * server and delivered as notifications, then approved or denied from the notification actions,
 * the request screen, the keyed approval screen and the inline approve service. The helpers read a
 * posted notification back by the tag and numeric id it was posted under, and take the saved
 * Intent out of an action's PendingIntent. Notifications exist only after delivery, so each test
 * adds tokens, opens requests and delivers pushes first. Results are then polled with waitFor on
 * server request state, notifications or activity finishing, because the work completes
 * asynchronously.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.bridatra.logintc.activity.ApproveRequestActivity;
import com.bridatra.logintc.activity.RequestActivity;
import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.service.InlineApproveRequestService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

public class RequestTest extends AppTest {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The tag is the request id and the id is its first seven characters parsed as hex. Seven hex
     * digits top out at 0xFFFFFFF, so the id always fits in an int; a request id starting
     * "abcdef0" gives 180150000. Returns null when nothing is posted under that pair, which the
     * first test relies on.
     */
    private static Notification notification(String requestId) {
        return shadowOf(notifications()).getNotification(requestId, Integer.parseInt(requestId.substring(0, 7), 16));
    }

    /**
     * Action 1 is Approve and action 0 is Deny, as the first test asserts; this throws a
     * NullPointerException if no notification was posted for the id.
     */
    private static Intent approveIntent(String requestId) {
        return shadowOf(notification(requestId).actions[1].actionIntent).getSavedIntent();
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The Approve target depends on the key type. A PIN token opens ApproveRequestActivity to take
     * the key. A one-step token approves through InlineApproveRequestService with no screen. A
     * one-step request carrying push numbers ("42", "17") goes to RequestActivity instead.
     */
    @Test
    public void pushedRequestNotifiesWithActionsByKeyType() {
        Token pin = addToken("example.com", "alice", Token.KeyType.PIN, "1234");
        Token oneStep = addToken("other.org", "bob", Token.KeyType.ONE_STEP, null);
        String keyed = server.openRequest(pin.getTokenId(), Map.of("city", "Ottawa"));
        String oneTap = server.openRequest(oneStep.getTokenId(), Map.of());
        String numbers = server.openRequest(oneStep.getTokenId(), Map.of(), "42", "17");
        // All three requests must be delivered before any of their notifications can be read.
        assertEquals(3, push.deliver(server));

        Notification notification = notification(keyed);
        assertEquals("Login request", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("example.com/alice", text(notification));
        assertEquals("Deny", notification.actions[0].title);
        assertEquals("Approve", notification.actions[1].title);
        Intent deny = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("DENY_REQUEST", deny.getAction());
        assertEquals(RequestActivity.class.getName(), deny.getComponent().getClassName());
        assertEquals("APPROVE_REQUEST", approveIntent(keyed).getAction());
        assertEquals(ApproveRequestActivity.class.getName(), approveIntent(keyed).getComponent().getClassName());
        // isServiceIntent shows the one-step Approve PendingIntent starts a service, not an
        // activity.
        assertTrue(shadowOf(notification(oneTap).actions[1].actionIntent).isServiceIntent());
        assertEquals(InlineApproveRequestService.class.getName(), approveIntent(oneTap).getComponent().getClassName());
        assertEquals(RequestActivity.class.getName(), approveIntent(numbers).getComponent().getClassName());

        // No notification is posted for the request marked active. The active id is set through a
        // static setter, so it is reset to null afterwards to keep it from carrying into other
        // tests.
        String shown = server.openRequest(pin.getTokenId(), Map.of());
        LoginTCApplication.setActiveRequestId(shown);
        push.deliver(server);
        assertNull(notification(shown));
        LoginTCApplication.setActiveRequestId(null);
    }

    /**
     * Opens three request screens from notification content intents: a numbered approval, a denial
     * with a reason, and an approve-action intent for a PIN token that hands off to the key
     * screen.
     */
    @Test
    public void requestScreenApprovesDeniesAndAsksBeforeClosing() {
        Token oneStep = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        Token pin = addToken("other.org", "bob", Token.KeyType.PIN, "1234");
        String numbered = server.openRequest(oneStep.getTokenId(), Map.of("city", "Ottawa"), "42", "17");
        String denied = server.openRequest(oneStep.getTokenId(), Map.of());
        String keyed = server.openRequest(pin.getTokenId(), Map.of());
        push.deliver(server);

        Intent open = shadowOf(notification(numbered).contentIntent).getSavedIntent();
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, open).setup().get();
        // Only the first six texts are compared: domain, username, the request attribute key and
        // value, then the two buttons.
        assertEquals(List.of("example.com", "alice", "city", "Ottawa", "Deny", "Approve"), texts(screen.findViewById(android.R.id.content)).subList(0, 6));
        screen.findViewById(R.id.approve_button).performClick();
        // With push numbers on the request, Approve shows a list dialog; picking item 1 must leave
        // the server request in the "approved" state.
        shadowOf(alert()).clickOnItem(1);
        waitFor(() -> "approved".equals(server.requests.get(numbered).state));
        waitFor(screen::isFinishing);

        screen = Robolectric.buildActivity(RequestActivity.class, shadowOf(notification(denied).contentIntent).getSavedIntent()).setup().get();
        screen.findViewById(R.id.deny_button).performClick();
        AlertDialog reasons = alert();
        // Deny offers exactly two reasons; choosing the second one records the request as "fraud"
        // on the server.
        assertEquals(2, shadowOf(reasons).getItems().length);
        shadowOf(reasons).clickOnItem(1);
        waitFor(() -> "fraud".equals(server.requests.get(denied).state));
        RequestActivity deniedScreen = screen;
        waitFor(deniedScreen::isFinishing);

        // Switching the content intent's action to APPROVE_REQUEST makes RequestActivity forward a
        // PIN token's request straight to ApproveRequestActivity.
        Intent approveFromNotification = shadowOf(notification(keyed).contentIntent).getSavedIntent().setAction("APPROVE_REQUEST");
        RequestActivity keyedScreen = Robolectric.buildActivity(RequestActivity.class, approveFromNotification).setup().get();
        assertEquals(ApproveRequestActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Back does not close the screen by itself. It raises a dialog, and only that dialog's
        // positive button finishes the activity.
        keyedScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(keyedScreen.isFinishing());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(keyedScreen::isFinishing);
    }

    /**
     * The server checks the entered keys. A wrong PIN gives the invalid-PIN warning and clears the
     * entry, and the right PIN approves. A correct passcode with a rejected push number gives the
     * push-number error. A third wrong PIN for the token (one on the first request, two on the
     * last) ends with the token revoked and removed locally.
     */
    @Test
    public void keyedApprovalIsCheckedByTheServer() {
        Token pin = addToken("example.com", "alice", Token.KeyType.PIN, "1234");
        Token passcode = addToken("other.org", "bob", Token.KeyType.PASSCODE, "secret12");
        String first = server.openRequest(pin.getTokenId(), Map.of());
        String numbered = server.openRequest(passcode.getTokenId(), Map.of(), "42", "17");
        push.deliver(server);

        ApproveRequestActivity approve = Robolectric.buildActivity(ApproveRequestActivity.class, approveIntent(first)).setup().get();
        enterKey(approve, Token.KeyType.PIN, "9999");
        assertEquals(approve.getString(R.string.warning_invalid_pin), shadowOf(alert()).getMessage());
        // digit_1 tags the first PIN entry box; once it is empty, the screen has reset its input
        // after the rejection.
        waitFor(() -> ((EditText) approve.getWindow().getDecorView().findViewWithTag("digit_1")).getText().length() == 0);
        enterKey(approve, Token.KeyType.PIN, "1234");
        waitFor(() -> "approved".equals(server.requests.get(first).state));
        waitFor(approve::isFinishing);

        // The passcode entered next is correct, so the rejection that follows comes from the
        // pushNumber "17" placed in this hand-built intent.
        Intent wrongNumber = new Intent(approve, ApproveRequestActivity.class)
                .putExtra("request", (Request) approveIntent(numbered).getParcelableExtra("request")).putExtra("pushNumber", "17");
        ApproveRequestActivity numberScreen = Robolectric.buildActivity(ApproveRequestActivity.class, wrongNumber).setup().get();
        enterKey(numberScreen, Token.KeyType.PASSCODE, "secret12");
        assertEquals(approve.getString(R.string.error_invalid_push_number), shadowOf(alert()).getMessage());

        String last = server.openRequest(pin.getTokenId(), Map.of());
        push.deliver(server);
        ApproveRequestActivity revoked = Robolectric.buildActivity(ApproveRequestActivity.class, approveIntent(last)).setup().get();
        enterKey(revoked, Token.KeyType.PIN, "9999");
        // The first wrong-PIN dialog is kept and dismissed, so the poll after the next wrong entry
        // can tell a newly shown dialog from it.
        AlertDialog wrong = alert();
        wrong.dismiss();
        waitFor(() -> ((EditText) revoked.getWindow().getDecorView().findViewWithTag("digit_1")).getText().length() == 0);
        enterKey(revoked, Token.KeyType.PIN, "9999");
        waitFor(() -> alert() != wrong);
        assertEquals(approve.getString(R.string.error_token_revoked), shadowOf(alert()).getMessage());
        // Revocation removes both the token row and its icon file named after the token id with
        // ".png".
        assertNull(db.getToken(pin.getTokenId()));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath(pin.getTokenId() + ".png").exists());
    }

    /**
     * One-step approval runs in InlineApproveRequestService, started from the notification's
     * approve intent. On success the notification text becomes "Request approved." and the
     * notification is then removed. With the server stopped, it instead shows a "Could not reach
     * the server" message whose tap opens the token list.
     */
    @Test
    public void oneTapApprovalRunsFromTheNotification() {
        Token oneStep = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        String approved = server.openRequest(oneStep.getTokenId(), Map.of());
        String failed = server.openRequest(oneStep.getTokenId(), Map.of());
        push.deliver(server);

        // create().startCommand drives the service as the system would, with flags 0 and start id
        // 1; the failing run below uses start id 2.
        Robolectric.buildService(InlineApproveRequestService.class, approveIntent(approved)).create().startCommand(0, 1);
        waitFor(() -> "approved".equals(server.requests.get(approved).state));
        waitFor(() -> notification(approved) != null && "Request approved.".equals(text(notification(approved))));
        waitFor(() -> notification(approved) == null);

        Intent failing = approveIntent(failed);
        // Stopping the server before the second start makes the service's approve call fail.
        server.stop();
        Robolectric.buildService(InlineApproveRequestService.class, failing).create().startCommand(0, 2);
        waitFor(() -> notification(failed) != null && text(notification(failed)).startsWith("Could not reach the server"));
        PendingIntent open = notification(failed).contentIntent;
        assertEquals(TokenListActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}

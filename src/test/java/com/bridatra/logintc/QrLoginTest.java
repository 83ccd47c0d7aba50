/*
 * Tests the QR login path after one-step enrolment: the scanner asks for the camera permission and
 * words its denial alerts by whether a rationale should be shown. A server-made login QR code is
 * decoded into the domain, the user and a code shown for about a minute. A scan the app does not
 * recognise sends the user back to the token list with a warning message.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bridatra.logintc.activity.QRCodeAuthenticationActivity;
import com.bridatra.logintc.activity.QRCodeScanActivity;
import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.model.Token;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class QrLoginTest extends AppTest {

    /**
     * Wraps the text in a QR_CODE result with no raw bytes, points or source image, as the scanner
     * callback would receive it.
     */
    private static void scan(QRCodeScanActivity activity, String text) {
        activity.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void scannedCodeIsDecryptedAndShownForAMinute() throws Exception {
        Token token = addToken("example.com", "alice", Token.KeyType.ONE_STEP, null);
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // Opening the scanner requests only the camera permission.
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(shadowOf(scanner).getLastRequestedPermission().requestedPermissions));
        // A denial with no rationale to show points to the settings. After the rationale flag is
        // set, the same denial gives the plain camera message.
        scanner.onRequestPermissionsResult(18579, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(scanner.getString(R.string.message_logintc_needs_camera_permission_goto_settings), shadowOf(alert()).getMessage());
        shadowOf(scanner.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        scanner.onRequestPermissionsResult(18579, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(scanner.getString(R.string.message_logintc_needs_camera_permission), shadowOf(alert()).getMessage());

        // The server returns the text to scan at index 0 and the code the screen should show at
        // index 1.
        String[] login = server.qrLogin(token.getTokenId());
        scan(scanner, login[0]);
        QRCodeAuthenticationActivity shown = next(QRCodeAuthenticationActivity.class);
        // The code is shown split after its third character, so "123456" reads "123 456".
        assertEquals(List.of("example.com", "alice", login[1].substring(0, 3) + " " + login[1].substring(3)),
                texts(shown.findViewById(android.R.id.content)));
        // Checked after each one-second step. The screen is still up after 60 seconds and
        // finishing by the check after 61, at steps 61 to 63.
        for (int second = 0; second < 64; second++) {
            assertEquals(second > 60, shown.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void badScanReturnsToTheListWithAWarning() {
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // A well-formed link with an unknown host fails as an invalid QR code.
        scan(scanner, "logintc://unknown?version=1&message=a&publicKey=b&iv=c");
        Intent list = nextStarted();
        assertEquals(TokenListActivity.class.getName(), list.getComponent().getClassName());
        // The list gets the invalid-QR message and the WARNING type as extras, and the scanner
        // finishes.
        assertEquals(scanner.getString(R.string.error_invalid_qr_code), list.getStringExtra("message"));
        assertEquals("WARNING", list.getStringExtra("type"));
        assertTrue(scanner.isFinishing());
    }
}

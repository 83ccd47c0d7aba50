/*
 * Scans QR codes with the camera and turns a logintc URI into a one-time code for a stored token.
 * onCreate sets up a continuous decoder that accepts only QR codes and asks for camera permission.
 * onResume and a granted permission result start the camera, and onPause stops it. Each decoded
 * text pauses the view and goes to handleScanResult. That method looks up the token named by the
 * URI host, decrypts the message parameter with a key agreed from the token's private key and the
 * scanned public key, and hands the clear text to QRCodeAuthenticationActivity. Any failure sends
 * the user back to TokenListActivity with a warning.
 */
package com.bridatra.logintc.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.CryptoUtils;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

public class QRCodeScanActivity extends LoginTCActivity implements BarcodeCallback {

    /**
     * Request code used by both permission requests and matched in onRequestPermissionsResult, so
     * only the answer to the camera request is handled there.
     */
    private final int permissionRequestCode = 18579;
    private BarcodeView barcodeView;
    /**
     * Set when the app details settings screen is opened, so that onResume can close the scanner
     * if the user comes back still without camera permission.
     */
    private boolean returnedFromSettings = false;

    @Override
    public void barcodeResult(BarcodeResult result) {
        // A result with no text is skipped and the view keeps decoding.
        if (result.getText() == null) {
            return;
        }
        // Pausing stops further callbacks, so one code is handled only once; handleScanResult then
        // finishes the activity on both success and failure.
        barcodeView.pause();
        handleScanResult(result.getText());
    }

    private void handleScanResult(String resp) {
        try {
            URI uri = new URI(resp);
            String scheme = uri.getScheme();
            if (scheme == null || !scheme.equals("logintc")) {
                throw new IllegalArgumentException("Unsupported URI scheme: " + scheme);
            }
            String tokenIdStr = uri.getHost();
            if (tokenIdStr == null) {
                throw new NullPointerException("Null token id string.");
            }
            // A token id with no stored token counts as a bad scan, through the
            // NullPointerException caught below.
            Token token = LoginTCApplication.getDatabaseManager().getToken(tokenIdStr);
            if (token == null) {
                throw new NullPointerException("Null token object.");
            }
            String version = null, message = null, pub = null, iv = null;
            // getQuery gives null when the URI has no query, so split throws NullPointerException;
            // a pair without '=', such as "iv", makes tmp[1] throw ArrayIndexOutOfBoundsException;
            // both reach the catch. A repeated key keeps its last value, and "a=b=c" keeps only
            // "b".
            for (String param : uri.getQuery().split("&")) {
                String tmp[] = param.split("=");
                if (tmp[0].equals("version")) {
                    version = tmp[1];
                }
                if (tmp[0].equals("message")) {
                    message = tmp[1];
                }
                if (tmp[0].equals("publicKey")) {
                    pub = tmp[1];
                }
                if (tmp[0].equals("iv")) {
                    iv = tmp[1];
                }
            }

            // version is checked only for presence; its value is not used afterwards.
            if(version == null || version.isEmpty() || message == null || message.isEmpty() || pub == null || pub.isEmpty() || iv == null || iv.isEmpty()) {
                throw new IllegalArgumentException("One or more required parameters missing from uri.");
            }

            // Values use the URL-safe Base64 alphabet without line wrapping; malformed input makes
            // Base64.decode throw IllegalArgumentException, which is caught as a bad scan.
            byte[] messageBytes = Base64.decode(message, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] pubBytes = Base64.decode(pub, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] ivBytes = Base64.decode(iv, Base64.URL_SAFE | Base64.NO_WRAP);

            // Decrypt the message with the secret shared between the token's private key and the scanned public key.
            byte[] clearText = CryptoUtils.decryptAesGcm(messageBytes,
                    CryptoUtils.deriveSharedSecret(CryptoUtils.decodePrivateKey(token.getPrivateKey()),
                            CryptoUtils.decodePublicKey(pubBytes)),
                    ivBytes);

            // The decrypted bytes are passed on as a UTF-8 string, together with the token id,
            // username and domain name.
            Intent intent = new Intent(this, QRCodeAuthenticationActivity.class);
            intent.putExtra("qrcode_tokenId", tokenIdStr);
            intent.putExtra("qrcode_username", token.getUsername());
            intent.putExtra("qrcode_domainName", token.getDomainName());
            intent.putExtra("qrcode_otp", new String(clearText, StandardCharsets.UTF_8));
            startActivity(intent);
            // Finishing removes the scanner from the back stack once the code is handed off.
            finish();
        } catch (URISyntaxException | GeneralSecurityException | IllegalArgumentException | ArrayIndexOutOfBoundsException | NullPointerException e)
        {
            // Bad scan.
            final Intent intent = new Intent(this, TokenListActivity.class);
            // CLEAR_TOP returns to an existing TokenListActivity and drops the activities above
            // it; the extras carry the warning text and the name of its snackbar style.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("message", getString(R.string.error_invalid_qr_code));
            intent.putExtra("type", UIUtils.SnackbarStyle.WARNING.name());
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);

        barcodeView = (BarcodeView) findViewById(R.id.barcodeView);
        // Restricting the decoder to QR_CODE means other barcode formats never reach
        // barcodeResult.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        barcodeView.getCameraSettings().setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        // decodeContinuous keeps calling barcodeResult until the view is paused. The camera itself
        // is started later, by onResume or by a granted permission result.
        barcodeView.decodeContinuous(this);

        // Request camera permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, the answer arrives in onRequestPermissionsResult with
            // permissionRequestCode.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared again on each invalidation, so it is filled afresh.
        menu.clear();
        getMenuInflater().inflate(R.menu.qrcode_scan_contextual_action, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cancel item is handled here; returning false leaves other items unhandled.
        switch (item.getItemId()) {
            case R.id.menuItem_cancel:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        // Pausing the view releases the camera while the activity is in the background; onResume
        // starts it again.
        barcodeView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Show rationale and request permission.
                new UIUtils(this).showChoiceDialog(
                        getString(R.string.error_cannot_access_camera),
                        getString(R.string.message_logintc_needs_camera_permission),
                        getString(R.string.cancel), (d, i) -> onCameraErrorCancelled(d, i), getString(R.string.grant_permission), (d, i) -> onGrantPermissionClicked(d, i));
            } else {
                // Show message then send to settings.
                new UIUtils(this).showChoiceDialog(
                        getString(R.string.error_cannot_access_camera),
                        getString(R.string.message_logintc_needs_camera_permission_goto_settings),
                        getString(R.string.cancel), (d, i) -> onSettingsCancelled(d, i), getString(R.string.settings), (d, i) -> openAppSettings(d, i));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With permission held, the camera starts on every resume. Without it, the scanner closes
        // only after a return from settings, so on first launch the pending permission dialog is
        // left for the user to answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else if (returnedFromSettings) {
            finish();
        }
    }

    private void onCameraErrorCancelled(DialogInterface dialog, int id) {
        // Cancelling the rationale dialog closes the scanner.
        finish();
    }

    private void onGrantPermissionClicked(DialogInterface dialog, int id) {
        // Asks again with the same request code, so the answer is handled again by
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
    }

    private void onSettingsCancelled(DialogInterface dialog, int id) {
        // Cancelling the settings dialog closes the scanner.
        finish();
    }

    private void openAppSettings(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI built from this app's package name opens the app's own details page in
        // system settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        // The flag is set after startActivity, so the next onResume knows the user is returning
        // from settings.
        returnedFromSettings = true;
    }
}

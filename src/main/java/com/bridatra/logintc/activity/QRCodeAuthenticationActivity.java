/*
 * Displays a one-time password for QR code sign-in next to the domain icon, domain name and
 * username passed in the intent. The six-character OTP is shown as two groups of three, and a
 * countdown spinner runs from full to empty over a minute, then closes the screen. A cancel item
 * in the contextual menu closes it earlier.
 */
package com.bridatra.logintc.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.widget.OtpSpinner;

import java.io.IOException;

public class QRCodeAuthenticationActivity extends LoginTCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four values come from the "qrcode_" intent extras.
        String tokenId = getIntent().getStringExtra("qrcode_tokenId");
        String username = getIntent().getStringExtra("qrcode_username");
        String domainName = getIntent().getStringExtra("qrcode_domainName");
        String otp = getIntent().getStringExtra("qrcode_otp");

        setContentView(R.layout.activity_qrcode_authentication);
        {
            final ImageView domainIconImageView =  (ImageView) findViewById(R.id.imageView_domainIcon);
            try {
                // Uses the "<tokenId>.png" image saved when the token was added; if it cannot be
                // loaded the default token icon is shown.
                final Bitmap domainIcon = LoginTCApplication.getDatabaseManager().loadBitmap(tokenId + ".png");
                domainIconImageView.setImageBitmap(domainIcon);
            }
            catch (IOException e) {
                domainIconImageView.setImageResource(R.drawable.token_icon);
            }

            final TextView domainNameTextView = (TextView)findViewById(R.id.textView_domainName);
            domainNameTextView.setText(domainName);

            final TextView usernameTextView = (TextView)findViewById(R.id.textView_username);
            usernameTextView.setText(username);

            final TextView otpTextView = (TextView)findViewById(R.id.textView_otp);
            // The OTP must be at least six characters: "123456" shows as "123 456", characters
            // past the sixth are dropped, and a shorter value throws
            // StringIndexOutOfBoundsException.
            otpTextView.setText(String.format("%s %s", otp.substring(0, 3), otp.substring(3, 6)));

            final OtpSpinner mOtpSpinner = (OtpSpinner)findViewById(R.id.otpSpinner_timer);
            // The spinner starts full at 100 and animates to 0 over 60000 ms; the listener
            // finishes the activity when the animation ends.
            mOtpSpinner.setProgress(100);
            mOtpSpinner.animateProgress(0, 60000, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menuItem_cancel:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        // The menu is prepared again on each invalidation, so it is filled afresh.
        menu.clear();
        inflater.inflate(R.menu.qrcode_authentication_contextual_action, menu);

        return super.onPrepareOptionsMenu(menu);
    }
}

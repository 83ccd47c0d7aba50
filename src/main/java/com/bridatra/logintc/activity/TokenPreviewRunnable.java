/*
 * Builds and shows the token preview dialog and must run on the UI thread, as
 * AddTokenActivity.showTokenPreview arranges. It fills the domain name, username and image, and
 * relabels Next as Add for ONE_STEP tokens. The button listeners get this runnable to reach the
 * activity, token and code, and the dialog so they can dismiss it.
 */
package com.bridatra.logintc.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.logintc.R;
import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Token;

class TokenPreviewRunnable implements Runnable {

    final AddTokenActivity activity;
    final Token token;
    final Bitmap bitmap;
    final Code code;

    TokenPreviewRunnable(AddTokenActivity a, Token t, Bitmap bm, Code c) {
        activity = a;
        token = t;
        bitmap = bm;
        code = c;
    }

    public void run() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // There is no parent view at inflation time because the dialog becomes the view's
        // container in setContentView.
        View view = inflater.inflate(R.layout.token_preview, null);

        ((TextView)view.findViewById(R.id.textViewDomain)).setText(token.getDomainName());
        ((TextView)view.findViewById(R.id.textViewUser)).setText(token.getUsername());

        ((ImageView)view.findViewById(R.id.imageViewDomain)).setImageBitmap(bitmap);

        if (token.getKeyType() == Token.KeyType.ONE_STEP) {
            ((Button)view.findViewById(R.id.buttonNext))
                    .setText(activity.getResources().getString(R.string.add));
        }

        Dialog dialog = new Dialog(activity);
        // The title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        ((Button)dialog.findViewById(R.id.buttonNext)).setOnClickListener(new PreviewNextListener(this, dialog));
        ((Button)dialog.findViewById(R.id.buttonCancel)).setOnClickListener(new PreviewCancelListener(this, dialog));
        dialog.show();
    }
}

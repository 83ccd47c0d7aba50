/*
 * Handles the preview's Next or Add button. A ONE_STEP token is saved at once: the dialog closes,
 * progress is shown and SaveTokenTask runs with "one_step" as its secret. Any other key type opens
 * AddTokenKeyActivity with the code and token so the user can choose a key.
 */
package com.bridatra.logintc.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.bridatra.logintc.R;
import com.bridatra.logintc.model.Token;

class PreviewNextListener implements View.OnClickListener {

    final TokenPreviewRunnable runnable;
    final Dialog dialog;

    PreviewNextListener(TokenPreviewRunnable r, Dialog dlg) {
        runnable = r;
        dialog = dlg;
    }

    @Override
    public void onClick(View v) {
        if (runnable.token.getKeyType() == Token.KeyType.ONE_STEP) {
            dialog.dismiss();
            runnable.activity.uiUtils.showProgress(runnable.activity.getResources().getString(R.string.locking_token));
            // SaveTokenTask is an inner class of AddTokenActivity, so it is created through that
            // activity instance.
            runnable.activity
                    .new SaveTokenTask(runnable.code, runnable.token)
                    .execute("one_step");
        } else {
            Intent intent = new Intent(runnable.activity, AddTokenKeyActivity.class);
            intent.putExtra("code", runnable.code);
            intent.putExtra("token", runnable.token);
            dialog.dismiss();
            runnable.activity.startActivity(intent);
        }
    }
}

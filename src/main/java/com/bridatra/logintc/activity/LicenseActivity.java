/*
 * Shows the bundled license page in a WebView, sending any link the user follows to an outside
 * viewer through ACTION_VIEW. The page is loaded from the app's assets, the view is made visible
 * once loading finishes, and the up button closes the screen.
 */
package com.bridatra.logintc.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridatra.logintc.R;

public class LicenseActivity extends LoginTCActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {    	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning true keeps the WebView from loading the link itself, so the license
        		// page stays in place.
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		startActivity(intent);
        	   
        		return true;
        	}
        	
        	@Override
            public void onPageFinished(WebView view, String url) {
        		// Showing the view only after loading avoids displaying a partly drawn page.
        		view.setVisibility(View.VISIBLE);
            }
        });
        webView.loadUrl("file:///android_asset/license.html");
        // The transparent background lets the layout's own background show through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            default:
                return false;
        }
    }
}

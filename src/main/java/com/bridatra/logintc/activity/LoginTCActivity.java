/*
 * Base for the app's screens: every subclass gets FLAG_SECURE, which blocks screenshots and hides
 * the window's content in the recent apps list.
 */
package com.bridatra.logintc.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public abstract class LoginTCActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}
}

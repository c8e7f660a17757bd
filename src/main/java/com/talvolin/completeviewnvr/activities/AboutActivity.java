/*
 * Builds a two-line screen in code, with the app name and its version, and counts taps on the
 * version line. The seventh tap turns the developer-options setting on in the application object,
 * sets RESULT_OK and finishes. Each time the screen resumes, it sends the user to SplashActivity
 * if the application state is invalid.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

/**
 * Shows the application name and version. Tapping the version seven times turns the developer
 * options on and closes the screen with RESULT_OK, on which SettingsActivity shows them.
 */
public class AboutActivity extends Activity {
	/**
	 * The count is compared with ==, so only the seventh tap acts, and the screen is already
	 * finishing after it.
	 */
	private static final int DEVELOPER_OPTIONS_TAPS = 7;

	private TouchViewMobile application;
	private int versionTaps = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (TouchViewMobile) getApplication();

		// This is 16 dp in pixels, e.g. 32 px at density 2.0. It pads both the whole layout and
		// the version line.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);

		TextView nameView = new TextView(this);
		nameView.setText(R.string.app_name);
		nameView.setTextSize(24);
		nameView.setGravity(Gravity.CENTER);
		layout.addView(nameView);

		TextView versionView = new TextView(this);
		versionView.setText("Version " + application.getAppVersion());
		versionView.setGravity(Gravity.CENTER);
		// The extra padding makes the tappable area larger than the version text itself.
		versionView.setPadding(padding, padding, padding, padding);
		versionView.setOnClickListener(versionClickListener);
		layout.addView(versionView);

		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		application = (TouchViewMobile) getApplication();

		// return to the splash screen if the application state is invalid
		if (!application.isValid()) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	private final View.OnClickListener versionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The count is kept in the activity, so each new About screen starts again from zero.
			versionTaps++;
			if (versionTaps == DEVELOPER_OPTIONS_TAPS) {
				application.settings.setShowDeveloperOptions(true);
				setResult(RESULT_OK);
				finish();
			}
		}
	};
}

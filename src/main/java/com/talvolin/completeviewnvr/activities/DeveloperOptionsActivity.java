/*
 * Shows a preference screen, stored under the "app" preferences name, that offers two developer
 * actions: adding test servers and deleting every server. Adding starts AddTestServersActivity
 * with request code 0, and onActivityResult then toasts the returned count. Deleting first asks
 * for confirmation. DeleteAllServersTask then removes the servers from ServerDataSource and
 * empties the server, proxy and camera-position caches of the application object. onResume sends
 * the user to SplashActivity whenever the application reports an invalid state.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

public class DeveloperOptionsActivity extends PreferenceActivity {
	private TouchViewMobile application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (TouchViewMobile) getApplication();

		// Must run before addPreferencesFromResource so the preferences built from the XML read
		// and write the "app" file.
		getPreferenceManager().setSharedPreferencesName("app");
		addPreferencesFromResource(R.xml.developer_options);

		// Each key must match one declared in developer_options; otherwise findPreference gives
		// null and the next call throws.
		Preference pref = findPreference(getResources().getString(
				R.string.key_add_test_servers));
		pref.setOnPreferenceClickListener(preferenceClickListener);

		pref = findPreference(getResources().getString(
				R.string.key_delete_servers));
		pref.setOnPreferenceClickListener(preferenceClickListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// RESULT_OK comes only from AddTestServersActivity, which always sets the "count"
				// extra with it; backing out gives RESULT_CANCELED and no data, which the check
				// skips.
				int serversAdded = data.getExtras().getInt("count");
				Toast.makeText(this,
						"Added " + serversAdded + " test servers.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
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

	private void deleteAllServers() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("Are you sure you want to delete all servers?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new DeleteAllServersTask().execute();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.setTitle("Remove All Servers");
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}

	/**
	 * One listener serves both preferences and dispatches on the key; returning true marks the
	 * click as handled.
	 */
	private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals(
					getResources().getString(R.string.key_add_test_servers))) {
				// prompt for test server HostName / port range, then add
				// servers
				DeveloperOptionsActivity.this.startActivityForResult(new Intent(
						DeveloperOptionsActivity.this,
						AddTestServersActivity.class), 0);
			} else if (preference.getKey().equals(
					getResources().getString(R.string.key_delete_servers))) {
				// delete all servers
				deleteAllServers();
			}
			return true;
		}
	};

	/**
	 * A background task for deleting all servers in the database.
	 * 
	 */
	private class DeleteAllServersTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			// The database is cleared first, so the in-memory caches below are emptied to match
			// it.
			ServerDataSource.getInstance().deleteAllServers();

			// clear server references in application cache
			application.servers.clear();
			application.proxyServers.clear();

			// clear camera references in application cache
			for (int i = 0; i < application.currentLayout.cameraPositions.length; i++) {
				application.currentLayout.cameraPositions[i] = null;
			}
			application.layoutDirty = true;

			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DeveloperOptionsActivity.this);
			progressDialog.setMessage("Deleting servers...");
			progressDialog.setTitle("");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			Toast.makeText(DeveloperOptionsActivity.this, "All servers deleted.",
					Toast.LENGTH_SHORT).show();
		}
	}

}

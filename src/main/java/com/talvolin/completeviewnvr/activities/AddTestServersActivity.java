/*
 * Shows a form for a host address and a port range, checks the input, and hands it to a background
 * task that asks ServerDataSource to add test servers. The click listener strips whitespace from
 * all three fields and writes the cleaned text back before reading it. A blank field gets an error
 * dialog, and a non-numeric port gets a toast. Otherwise it starts AddTestServersTask. The task
 * shows an indeterminate progress dialog while it gathers the servers returned for each details
 * object. It then caches them in the application's servers map by server id and finishes with
 * RESULT_OK and the number added under "count".
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;
import java.util.List;

public class AddTestServersActivity extends Activity {
	private EditText serverHostAddressTextField;
	private EditText serverHostPortStartTextField;
	private EditText serverHostPortStopTextField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_servers);

		Button btn = (Button) findViewById(R.id.testServerActionButton);
		btn.setOnClickListener(buttonClickListener);
		serverHostAddressTextField = (EditText) findViewById(R.id.testServerHostAddressTextField);
		serverHostPortStartTextField = (EditText) findViewById(R.id.testServerHostPortStartTextField);
		serverHostPortStopTextField = (EditText) findViewById(R.id.testServerHostPortStopTextField);

		// set default port range
		serverHostPortStartTextField.setText("8000");
		serverHostPortStopTextField.setText("8200");
	}

	/**
	 * A background task for adding test servers.
	 * 
	 */
	private class AddTestServersTask extends
			AsyncTask<TestServerDetails, Void, List<CVServer>> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it is
		 * set before the result arrives.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected List<CVServer> doInBackground(TestServerDetails... params) {
			// Results from every params entry are merged into one list; the click listener passes
			// exactly one entry.
			List<CVServer> servers = new ArrayList<CVServer>();

			for (TestServerDetails details : params) {
				List<CVServer> l = ServerDataSource.getInstance()
						.addTestServers(details.address, details.portRangeStart,
								details.portRangeStop);
				servers.addAll(l);
			}

			return servers;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AddTestServersActivity.this);
			progressDialog.setMessage("Adding test servers...");
			progressDialog.setTitle("");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(List<CVServer> result) {
			progressDialog.dismiss();
			TouchViewMobile application = (TouchViewMobile) getApplication();

			// update cached list of servers
			for (CVServer server : result) {
				// Map put keys by server id, so a returned server whose id is already cached
				// replaces the earlier entry.
				application.servers.put(server.getServerId(), server);
			}

			// set activity result data
			Intent data = new Intent();
			// The count is the size of the returned list, not of the map, so a replaced entry is
			// still counted; DeveloperOptionsActivity reads it under request code 0.
			data.putExtra("count", result.size());
			setResult(RESULT_OK, data);

			// finish activity
			finish();
		}
	}

	
	/**
	 * Immutable holder for one request; being a non-static inner class, each instance also keeps a
	 * reference to the activity.
	 */
	public class TestServerDetails {
		public final String address;
		public final int portRangeStart;
		public final int portRangeStop;

		/**
		 * Constructs a new TestServerDetails object.
		 */
		public TestServerDetails(String address, int portRangeStart,
				int portRangeStop) {
			this.address = address;
			this.portRangeStart = portRangeStart;
			this.portRangeStop = portRangeStop;
		}
	}

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.testServerActionButton) {
				// Writing the stripped text back shows the user exactly what is used, so " 8000 "
				// becomes "8000" and "host name" becomes "hostname".
				serverHostAddressTextField
						.setText(serverHostAddressTextField.getText()
								.toString().replaceAll("\\s", ""));
				serverHostPortStartTextField
						.setText(serverHostPortStartTextField.getText()
								.toString().replaceAll("\\s", ""));
				serverHostPortStopTextField
						.setText(serverHostPortStopTextField.getText()
								.toString().replaceAll("\\s", ""));

				String address = serverHostAddressTextField.getText()
						.toString();
				String portRangeStartStr = serverHostPortStartTextField
						.getText().toString();
				String portRangeStopStr = serverHostPortStopTextField.getText()
						.toString();

				// Blank fields get the dialog; ports that are not numbers of up to five digits,
				// which Integer.parseInt could not take, get a toast.
				if ((address.length() == 0) || (portRangeStartStr.length() == 0)
						|| (portRangeStopStr.length() == 0)) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							AddTestServersActivity.this).create();
					alertDialog.setIcon(R.drawable.ic_menu_about);
					alertDialog.setTitle("Error");
					alertDialog
							.setMessage("Host name / port range must not be blank.");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();
				} else if (!portRangeStartStr.matches("\\d{1,5}") || !portRangeStopStr.matches("\\d{1,5}")) {
					Toast.makeText(AddTestServersActivity.this, "Ports must be numbers.", Toast.LENGTH_SHORT).show();
				} else {
					// One to five digits keep the value at most 99999, well inside int range, so
					// parseInt cannot throw here; "08000" parses to 8000.
					int portRangeStart = Integer.parseInt(portRangeStartStr);
					int portRangeStop = Integer.parseInt(portRangeStopStr);
					TestServerDetails details = new TestServerDetails(address,
							portRangeStart, portRangeStop);
					// Each valid click starts a new task; the activity finishes only when a task's
					// onPostExecute runs.
					new AddTestServersTask()
							.execute(new TestServerDetails[] { details });
				}
			}
		}
	};
}

/*
 * Lets the user browse a directory, pick a configuration file and import it with a password. The
 * starting directory comes from the "path" extra or, when that is missing or empty, from the
 * application's storage directory, and its entries are shown sorted. Tapping a directory opens a
 * nested instance of this activity with request code 1; tapping a file asks for a password and
 * runs ImportConfigAsyncTask, which calls JSONHelper.importSettings in the background. An empty
 * result string means success: the config is marked dirty, result 1 is set and the activity
 * finishes. onActivityResult passes that result up through every nested level, so the whole chain
 * of browsers closes.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.JSONHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.FileArrayAdapter;

import java.io.File;
import java.util.Arrays;

public class ImportConfigurationActivity extends ListActivity {
	private TouchViewMobile application;
	/**
	 * Set when a file row is tapped and read when the password dialog's import button is pressed.
	 */
	private File selectedFile;
	/**
	 * Kept in the same sorted order the adapter shows, so a row position indexes straight into it.
	 */
	private File[] files;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (TouchViewMobile)getApplication();
		
		// Go to the main login screen if we have no valid config.
		if(!application.isValid()) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			Bundle bundle = this.getIntent().getExtras();
			String path = null;
			
			if(bundle != null)
				path = bundle.getString("path");
			
			if(path == null || path.equals(""))
				path = TouchViewMobile.getStorageDirectory();
			
			File filePath = new File(path);
			// listFiles returns null for a path that is not a readable directory; null and an
			// empty listing both toast and close.
			files = filePath.listFiles();
			
			if(files != null && files.length > 0)
			{		
				// File ordering compares path names, and the adapter is built from this same
				// sorted array, so onListItemClick's position picks the file shown on that row.
				Arrays.sort(files);
				FileArrayAdapter adapter = new FileArrayAdapter(this, files);
				setListAdapter(adapter);
			}
			else {
				Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a child that imported successfully (request 1, result 1) makes this level close
		// too; backing out of a child leaves this directory open.
		if(requestCode == 1 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		
		File file = files[position];
		
		if(file.isDirectory()) {
			Intent intent = new Intent(this, ImportConfigurationActivity.class);
			intent.putExtra("path", file.toString());
			startActivityForResult(intent, 1); 
		}
		else {
			selectedFile = file;
			showPasswordDialog();
		}
	}
	
	private void showPasswordDialog() {
		final EditText input = new EditText(this); 
		// The password is typed as masked text.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(R.string.config_password)
			.setCancelable(true)
			.setView(input)
			.setTitle(R.string.import_config)
			.setIcon(R.drawable.ic_menu_cancel)
			.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.import_, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Whatever was typed, including an empty string, is passed on unchanged.
					runImport(input.getText().toString());
				}
			});
		
		builder.create().show();
	}
	
	private void runImport(String password) {
		ImportConfigAsyncTask task = new ImportConfigAsyncTask(selectedFile.toString(), password);
		// The empty params array is not read; the file name and password reach the task through
		// its constructor.
		task.execute(new String[] {});
	}
	
	public class ImportConfigAsyncTask extends AsyncTask<String, Boolean, String> {
		private ProgressDialog progressDialog;
		private final String fileName;
		private final String password;
		
		public ImportConfigAsyncTask(String fileName, String password) {
			this.fileName = fileName;
			this.password = password;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; the returned string is empty on success and non-empty
			// otherwise.
			return JSONHelper.importSettings(application, fileName, password);
		}
		
		@Override
		protected void onPreExecute() {				
			progressDialog = new ProgressDialog(ImportConfigurationActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.importing));
			progressDialog.setTitle("");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			
			// Any non-empty result is a failure; its text is not shown, only the generic failure
			// toast, and the activity stays open for another try.
			if(result.length() == 0) {
				String string = getResources().getString(R.string.import_success);
				Toast.makeText(ImportConfigurationActivity.this, string, Toast.LENGTH_SHORT).show();
				
				application.configDirty = true;
				
				// Result 1 is what the parent browser's onActivityResult checks for to close
				// itself as well.
				setResult(1);
				finish();
			}
			else {
				String string = getResources().getString(R.string.import_failure);
				Toast.makeText(ImportConfigurationActivity.this, string, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

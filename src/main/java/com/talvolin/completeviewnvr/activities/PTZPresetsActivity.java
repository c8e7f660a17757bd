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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.PresetAdapter;
import com.talvolin.completeviewnvr.utils.PresetName;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;
import java.util.List;

public class PTZPresetsActivity extends ListActivity {
	private PTZCamera camera;
	/**
	 * serverId, childServerId and cameraId stay 0 when the intent has no extras.
	 */
	private long serverId;
	private long childServerId;
	private int cameraId;
	private TouchViewMobile application;
	private PresetAdapter adapter;
	private List<PresetName> presetNames;
	private ProgressDialog loadingDialog;
	private PresetGetTask presetGetTask;
	private PresetSetTask presetSetTask;
	private boolean isDigitalPtz = false;
	/**
	 * Starts true and is narrowed in onCreate; both flags are read through the public getters
	 * below.
	 */
	private boolean isPresetEditable = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       application = (TouchViewMobile)getApplication();
       
       Bundle params = getIntent().getExtras();
       if(params != null) {
    	   serverId = params.getLong("serverId");
    	   childServerId = params.getLong("childServerId");
    	   cameraId = params.getInt("cameraId");
       }
       
       CVServer server = application.getServer(serverId, childServerId);
       if(server != null && server.getCameras() != null && server.getCameras().containsKey(cameraId)) {
     	  
    	  //The preset name setting will only work if the server is compatible.
    	  isPresetEditable = server.meetsVersionRequirements("4.6.1.0");   	   
    	  // The cast assumes every camera with this id on the server is a PTZCamera.
    	  camera = (PTZCamera) server.getCameras().get(cameraId);
    	  isDigitalPtz = camera.getPtzCapabilities().isDigitalPtz();
    	   
    	  try {
    		  //If the server is below the required version, create dummy preset names.
    		  if(isPresetEditable) {
    			  presetNames = new ArrayList<PresetName>();
    			  // Preset ids are one-based: for three names, names[0] gets id 1 and names[2]
    			  // gets id 3.
    			  String[] names = camera.getPtzCapabilities().getPresetNames();
    			  for(int i=0; i < names.length; i++) {
    				  presetNames.add(new PresetName(names[i], i+1));
    			  }
    			  
    			  presetGetTask = new PresetGetTask();
        		  // The task runs while onCreate continues, so the capability names below are
        		  // shown until onPostExecute replaces the adapter.
        		  presetGetTask.execute();
        		  // Even on a server that meets the version, editing is turned off for digital PTZ
        		  // cameras.
        		  isPresetEditable = !camera.getPtzCapabilities().isDigitalPtz();
    		  }
    		  else 
    			  initializeEmptyPresetNames();
    		  
    		  adapter = new PresetAdapter(this, presetNames);
    		  
    		  setListAdapter(adapter);    		  
    		  
    		  final ListView lv = getListView();
    		  
    		  lv.setTextFilterEnabled(true);
    		  lv.setOnItemClickListener(new PresetSelectedListener());
    	  }
    	  catch(Exception e) {
    		 e.printStackTrace();
    		 handlePresetNamesError();
    	  }
      }
      else
    	 Toast.makeText(this, "Invalid camera.", Toast.LENGTH_SHORT).show();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		application = (TouchViewMobile)getApplication();
		
		// Go to the main login screen if we have no valid config.
		if(!application.isValid()) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	public void setPreset(PresetName preset) {
		// Storing a position ends the activity once the task reports back.
		presetSetTask = new PresetSetTask(PTZCamera.PTZPresetOperation.PTZPresetOperationSetPosition, preset);
		presetSetTask.execute();
	}
	
	public void showEditPresetDialog(final PresetName preset) {
		final EditText input = new EditText(this);
		
		if(preset != null || preset.getPresetName().length() > 0)
			input.setText(preset.getPresetName());
		
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); 
		
		// Places the cursor after the existing name.
		input.setSelection(preset.getPresetName().length());
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(input)
			.setTitle(getString(R.string.edit_preset) + " " + Integer.toString(preset.getPresetId()))
			.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The shared PresetName is changed before the camera call, so on failure the
					// object already holds the new name.
					preset.setPresetName(input.getText().toString());
					
					presetSetTask = new PresetSetTask(PTZCamera.PTZPresetOperation.PTZPresetOperationSetName, preset);
					presetSetTask.execute();
				}
			});
		
		builder.create().show();
	}
	
	public boolean isDigitalPtz() {
		return isDigitalPtz;
	}
	
	public boolean isPresetEditable() {
		return isPresetEditable;
	}
	
	/**
	 * Replaces whatever adapter was set with blank numbered names and the same click handling as a
	 * successful load.
	 */
	private void handlePresetNamesError() {
	   	 Toast.makeText(this, getString(R.string.load_preset_names_error), Toast.LENGTH_SHORT).show();
	   	 initializeEmptyPresetNames();
	   	 adapter = new PresetAdapter(this, presetNames);
		 setListAdapter(adapter);
		 
		 final ListView lv = getListView();
		 lv.setTextFilterEnabled(true);
		 lv.setOnItemClickListener(new PresetSelectedListener());
	}
	
	private void initializeEmptyPresetNames() {
		// When the camera reports zero or fewer presets, presetNames keeps the value it already
		// had.
		int numPresets = camera.getPtzCapabilities().getNumberOfPresets();
		
		if(numPresets > 0) {
			presetNames = new ArrayList<PresetName>(numPresets);
			
			// For 4 presets this adds ids 1 to 4, each with an empty name.
			for(int index = 0; index < numPresets; index++)
				presetNames.add(new PresetName("", index+1));
		}
	}
	
	private class PresetGetTask extends AsyncTask<Void, Void, ArrayList<PresetName>> {
		@Override
		protected void onPreExecute() {
			String loading = "";
			
			loadingDialog = new ProgressDialog(PTZPresetsActivity.this);
			loadingDialog.setMessage(loading);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Marks the task cancelled; the isCancelled check in onPostExecute then drops
					// any late result.
					presetGetTask.cancel(true);
				}
			});
			loadingDialog.setCancelable(true);
			loadingDialog.show();
		}
		
		@Override
		protected ArrayList<PresetName> doInBackground(Void... voids) {
			// A null return means the fetch failed and is handled in onPostExecute.
			return camera.getPresetNames();
		}
		
		@Override
		protected void onPostExecute(ArrayList<PresetName> presetNames) {
			if(!isCancelled()) {
				loadingDialog.dismiss();
				
				if(presetNames == null) {
					handlePresetNamesError();
				}
				else {
					// Replaces the activity's list, since PresetSelectedListener reads presetNames
					// by position.
					PTZPresetsActivity.this.presetNames = presetNames;
					adapter = new PresetAdapter(PTZPresetsActivity.this, presetNames);
					
					setListAdapter(adapter);
					
					final ListView lv = getListView();
					lv.setTextFilterEnabled(true);
					lv.setOnItemClickListener(new PresetSelectedListener());
				}
			}
		}
	}
	
	private class PresetSetTask extends AsyncTask<Void, Void, Boolean> {
		private final PTZCamera.PTZPresetOperation operation;
		private final PresetName presetName;
		
		public PresetSetTask(PTZCamera.PTZPresetOperation operation, PresetName presetName) {
			this.operation = operation;
			this.presetName = presetName;
		}
		
		@Override
		protected void onPreExecute() {
			String loading;
			
			// Any operation other than SetName gets the set-position message.
			if(operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetName)
				loading = getString(R.string.setting_preset_name);
			else
				loading = getString(R.string.setting_preset);
			
			loadingDialog = new ProgressDialog(PTZPresetsActivity.this);
			loadingDialog.setMessage(loading);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					presetSetTask.cancel(true);
				}
			});
			loadingDialog.setCancelable(true);
			loadingDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean success = false;
			
			// An operation that is neither SetName nor SetPosition reports failure.
			if(operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetName)
				success = camera.setPresetName(presetName.getPresetId(), presetName.getPresetName());
			else if(operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetPosition) 
				success = camera.setPresetPosition(presetName.getPresetId());
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if(!isCancelled()) {
				loadingDialog.dismiss();
				
				if(operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetName) {					
					if(success) {
						// After a successful rename the names are fetched again from the camera,
						// so the list shows what the camera now holds.
						presetGetTask = new PresetGetTask();
			        	presetGetTask.execute();
					}
					else {
						String message = getString(R.string.set_preset_name_error);
						Toast.makeText(PTZPresetsActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}
				else if(operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetPosition) {
					String message;
					
					if(success)
						message = getString(R.string.set_preset_success, presetName.getPresetId());
					else
						message = getString(R.string.set_preset_error);
					
					Toast.makeText(PTZPresetsActivity.this, message, Toast.LENGTH_SHORT).show();
					
					// The activity closes whether or not storing the position worked.
					finish();
				}
			}
		}
	}
	
	public class PresetSelectedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// pos indexes presetNames, the list that backs the current adapter.
			if(presetNames != null && presetNames.size() > 0) {
				// Reuses the incoming intent, so the caller gets its own extras back with
				// "goPreset" added.
				Intent intent = getIntent();
				intent.putExtra("goPreset", presetNames.get(pos).getPresetId());
				setResult(RESULT_OK, intent);
				finish();
			}
			else {
				String text = getString(R.string.goto_preset_error);
				Toast.makeText(PTZPresetsActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

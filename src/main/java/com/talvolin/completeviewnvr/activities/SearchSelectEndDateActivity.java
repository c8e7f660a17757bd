/*
 * Takes the end date and time of a clip search plus the clip categories, checks them against now
 * and the start date, and fetches the clips on a background thread. onCreate reads server, child
 * server, camera and start date from saved state or the intent and closes if they name no known
 * camera. The search button builds the category list and end timestamp and starts
 * SearchForClipsThread, which stores any clips in the application and posts a Message to
 * searchForClipsHandler. doWorkFromHandler then opens the results or shows a toast; if the thread
 * finishes while paused, its message is kept in msg and onResume posts it.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.Clip;
import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Allows "Search" to select the date and time to stop searching for Clips on the selected camera.
 */
public class SearchSelectEndDateActivity extends Activity {
	private TouchViewMobile application;
	
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button searchButton;
	
	/**
	 * Handler here is the nested class at the end of this file, which passes each message on to
	 * doWorkFromHandler.
	 */
	final Handler searchForClipsHandler = new Handler(this);
	/**
	 * Result of the last search, written by the search thread and read by onResume to deliver a
	 * result that arrived while paused.
	 */
	private Message msg;
	
	private String startDate;
	private String endDate;
	private String categories;
	
	private long serverId = -1;
	private long childServerId = -1;
	private int cameraId = -1;
	
	/**
	 * isPaused tells the search thread whether to post now; threadStarted and handlerCalled let
	 * onResume post a held result only once.
	 */
	private boolean isPaused = false;
	private boolean threadStarted = false;
	private boolean handlerCalled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (TouchViewMobile) this.getApplication();
		
		this.setContentView(R.layout.search_select_end_date);

		searchButton = (Button)this.findViewById(R.id.searchSelectEndDateButton);
		searchButton.setOnClickListener(searchButtonClickListener);
		
		datePicker = (DatePicker)findViewById(R.id.searchDatePicker);
		timePicker = (TimePicker)findViewById(R.id.searchTimePicker);
		
		// hide the date picker's calendar view if possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try 
			{
				Method m = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
				m.invoke(datePicker, false);
			} catch (Exception e) {
				
			}
		}

		Bundle bundle;
		
		bundle = this.getIntent().getExtras();
		if (savedInstanceState != null)
			bundle = savedInstanceState;

		if (bundle != null) {
			serverId = bundle.getLong("serverId");
			childServerId = bundle.getLong("childServerId");
			cameraId = bundle.getInt("cameraId");
			startDate = bundle.getString("startDate");
		}

		// An id set that names no known camera shows a toast and closes the activity.
		if (!application.checkCameraId(serverId, childServerId, cameraId)) {
			Toast toast = Toast.makeText(
					this, "Invalid camera", Toast.LENGTH_SHORT);
			toast.show();

			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		isPaused = false;
		application = (TouchViewMobile) this.getApplication();
		
		if (!application.isValid()) {
			// Go back to the splash screen to log in again.
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
			this.finish();
		} else {
			// A search that ended while paused left its message unsent; it is posted here, and
			// setting handlerCalled first stops a later resume from posting it again.
			if (threadStarted && !handlerCalled) {
				if (msg != null) {
					handlerCalled = true;
					searchForClipsHandler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("serverId", serverId);
		outState.putLong("childServerId", childServerId);
		outState.putInt("cameraId", cameraId);
		outState.putString("startDate", startDate);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	private final View.OnClickListener searchButtonClickListener = new View.OnClickListener() { 
		public void onClick(View v) {
			// DatePicker months start at 0 as Calendar's do, so they pass straight through;
			// seconds default to 0.
			Calendar calendarDate = new GregorianCalendar(
					datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute());

			Calendar now = new GregorianCalendar();
			// check that the date selected isn't in the future
			if (calendarDate.after(now) || calendarDate.equals(now)) {
				showInvalidDateSelectionDialog(R.string.invalid_date_selection_future);
				return;
			}
			
			// if everything looks good, then lets search
			int year = datePicker.getYear();
			int month = datePicker.getMonth();
			int day = datePicker.getDayOfMonth();
			int hour = timePicker.getCurrentHour();
			int minutes = timePicker.getCurrentMinute();
			
			// Categories are joined with commas in the order scheduled, motion, alarm; for example
			// motion and alarm checked gives "motion,alarm", and none checked gives "".
			categories = "";
			
			CheckBox scheduledCheck = (CheckBox) findViewById(R.id.scheduledCheckbox);
			CheckBox motionCheck = (CheckBox) findViewById(R.id.motionCheckbox);
			CheckBox alarmCheck = (CheckBox) findViewById(R.id.alarmCheckbox);

			if (scheduledCheck.isChecked())
				categories = "scheduled";
			
			if (motionCheck.isChecked()) {
				if (categories.length() > 0)
						categories += ",";
				categories += "motion";
			}
			
			if (alarmCheck.isChecked()) {
				if (categories.length() > 0)
						categories += ",";
				categories += "alarm";
			}

			// The start is parsed from the timestamp received; the end is built from the pickers,
			// passed to convertCalendarToUTC, and n2 as it stands after that call is used for the
			// check and for endDate.
			Calendar n1 = DateHelper.getCalendarFromDateTimestamp(startDate);
			Calendar n2 = new GregorianCalendar(year, month, day, hour, minutes);
			
			DateHelper.convertCalendarToUTC(n2);
			
			// Zero or negative seconds means the end is not after the start; for example the same
			// minute as the start gives 0 and is refused.
			if (DateHelper.getSecondsBetweenCalendars(n1, n2) <= 0) {
				showInvalidDateSelectionDialog(R.string.invalid_date_selection_end_before_start);
				return;				
			}
			
			// lets init the end date now
			endDate = DateHelper.getDateTimestampFromCalendar(n2);
			
			// Re-define button appearance while searching.
			searchButton.setText(R.string.message_searching);
			searchButton.setEnabled(false);
			
			// run thread to search for clips on the given date
			// and with the setup selections
			SearchForClipsThread t = new SearchForClipsThread();
			t.start();			
		}
	};

	private void showInvalidDateSelectionDialog(int stringId) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(stringId)
		   .setCancelable(false)
		   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		       }
		   });
		
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Error");
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}
	
	private class SearchForClipsThread extends Thread {
		@Override
		public void run() {
			// getClips runs on this background thread, off the UI thread. The flags and the last
			// search's message are reset for each search.
			threadStarted = true;
			handlerCalled = false;
			msg = null;

			// A plain server id is found directly; otherwise serverId names a proxy and
			// childServerId the child holding the camera.
			CVServer server = application.servers.get(serverId);
			if (server == null) {
				CVProxyServer proxyServer = application.proxyServers.get(serverId);
				server = proxyServer.servers.get(childServerId);
			}
			
			Camera camera = server.getCameras().get(cameraId);
			
			Clip[] clips = camera.getClips(startDate, endDate, categories);
			
			// arg1 1 means clips were found and stored in application.clipResults; 0 means
			// getClips returned null.
			msg = new Message();
			
			if (clips == null) {
				msg.arg1 = 0;
			} else {
				application.clipResults = clips;
				msg.arg1 = 1;
			}

			// While paused nothing is posted and handlerCalled stays false, so onResume posts this
			// message later.
			if (!isPaused) {
				handlerCalled = true;
				
				// send the message to the UI thread
				// telling it that we're done getting clips
				searchForClipsHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Runs with the search thread's message; the clips are not put in the intent, only the ids,
	 * since they were already stored in application.clipResults.
	 */
	public void doWorkFromHandler(Message msg) {
		if (msg.arg1 == 1) {
			Intent intent = new Intent(this, DisplaySearchResultsActivity.class);
			intent.putExtra("serverId", this.serverId);
			intent.putExtra("childServerId", this.childServerId);		
			intent.putExtra("cameraId", this.cameraId);

			searchButton.setText(R.string.button_search);
			searchButton.setEnabled(true);
			this.startActivity(intent);
		} else {
			Context context = getApplicationContext();
			CharSequence text = "No clips found.";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			searchButton.setText(R.string.button_search);
			searchButton.setEnabled(true);
		}
	}

	private static class Handler extends WeakHandler<SearchSelectEndDateActivity> {
      public Handler(SearchSelectEndDateActivity activity) {
         super(activity);
      }

      @Override
      public void handleMessage(SearchSelectEndDateActivity activity, Message msg) {
         activity.doWorkFromHandler(msg);
      }
    }
}

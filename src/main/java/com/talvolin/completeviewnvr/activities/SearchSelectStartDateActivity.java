/*
 * Lets the user pick a past start date and time for a search on one camera, then passes it to
 * SearchSelectEndDateActivity. The server, child server and camera ids come from the launching
 * intent or, after recreation, from the saved state that onSaveInstanceState writes under the same
 * keys. Camera ids the application rejects close the screen at once. The next button rejects times
 * that are not before now, and otherwise turns the picked time into a UTC timestamp string sent on
 * with the ids. onResume sends the user to SplashActivity whenever the application reports itself
 * invalid.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SearchSelectStartDateActivity extends Activity {
		
	private TouchViewMobile application;
	/**
	 * The -1 defaults survive only when there is no bundle at all; a bundle without a key yields 0
	 * from getLong or getInt.
	 */
	private long serverId = -1;
	private long childServerId = -1;
	private int cameraId = -1;
	private DatePicker datePicker;
	private TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (TouchViewMobile) getApplication();
		
		Bundle params = getIntent().getExtras();
		// A saved state replaces the intent extras entirely, so the ids written in
		// onSaveInstanceState win after recreation.
		if(savedInstanceState != null) {
			params = savedInstanceState;
		}
		if(params != null) {
			serverId = params.getLong("serverId");
			childServerId = params.getLong("childServerId");
			cameraId = params.getInt("cameraId");
		}
		
	    setContentView(R.layout.search_select_start_date);
	    Button nextButton = (Button) this.findViewById(R.id.searchSelectStartDateButton);
		
	    nextButton.setOnClickListener(
			nextButtonClickListener
		);
	  
	    datePicker = (DatePicker) this.findViewById(R.id.searchDatePicker);
	    timePicker = (TimePicker) this.findViewById(R.id.searchTimePicker);
		
	    // This is lame.  We must do this so the calendar view will not show up and defeat the purpose of this class.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
			    // setCalendarViewShown is looked up at runtime so only the spinner fields show; if
			    // the lookup or call fails, the exception is swallowed and the picker keeps its
			    // default look.
			    Method m = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
		        m.invoke(datePicker, false);
			}
		    catch(Exception e) {}
		}
		
		// Check that the camera id is valid
		if(!application.checkCameraId(serverId, childServerId, cameraId)) {
			Toast toast = Toast.makeText(this, "Invalid camera", Toast.LENGTH_SHORT);
			toast.show();
			// The toast still shows after the activity closes, since it is not tied to the window.
			finish();
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		application = (TouchViewMobile)getApplication();
		if(!application.isValid()) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("serverId", serverId);
		savedInstanceState.putLong("childServerId", childServerId);
		savedInstanceState.putInt("cameraId", cameraId);
	}
	
	private final View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {	
		    // DatePicker months are zero-based, matching GregorianCalendar's month argument;
		    // seconds and milliseconds stay zero, so picking 14:30 at 14:30:20 gives a time 20
		    // seconds before now, which is accepted.
		    Calendar calendarDate = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		    Calendar now = new GregorianCalendar();
			// Validate the input to make sure it isn't in the future
		    if(calendarDate.after(now)) {
		    	showInvalidDateSelectionDialog(R.string.invalid_date_selection_future);	
		    }
		    else if(calendarDate.equals(now)) {
		    	showInvalidDateSelectionDialog(R.string.invalid_date_selection_future);
		    }
		    else {
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				int hour = timePicker.getCurrentHour();
				int minutes = timePicker.getCurrentMinute();
		
				// The picker values are read again into a fresh local-time calendar, which
				// DateHelper converts to UTC and then formats as the startDate extra.
				Calendar firstCalendarDate = new GregorianCalendar(year, month, day, hour, minutes);
				DateHelper.convertCalendarToUTC(firstCalendarDate);
				String startDate = DateHelper.getDateTimestampFromCalendar(firstCalendarDate);
				// Go to select end date screen with correct params
				Intent intent = new Intent(SearchSelectStartDateActivity.this, SearchSelectEndDateActivity.class);
				intent.putExtra("serverId", serverId);
				intent.putExtra("childServerId", childServerId);
				intent.putExtra("cameraId", cameraId);
				intent.putExtra("startDate", startDate);
				SearchSelectStartDateActivity.this.startActivity(intent);
		    }
		}
	};
	
	/**
	 * The dialog cannot be cancelled by back or an outside touch; only its Ok button closes it,
	 * leaving this screen open for another pick.
	 */
	private void showInvalidDateSelectionDialog(int stringId) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(stringId).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Error");
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}
	
}

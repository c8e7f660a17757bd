/*
 * Lists the clip search results held in application.clipResults for one camera, identified by the
 * serverId, childServerId and cameraId taken from the intent or from saved state. Each clip
 * becomes a row showing its begin and end times shifted by the default time zone offset, its
 * capitalised type and size in KB, and a coloured bullet chosen by type. Tapping a row opens
 * ViewRecordedVideoActivity with the ids and that clip's raw begin and end strings. When exactly
 * 100 clips are present, a truncation warning is shown over the list.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.Clip;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DisplaySearchResultsActivity extends ListActivity {

	private TouchViewMobile application;
	/**
	 * These -1 defaults reach checkCameraId only when there are neither extras nor saved state.
	 */
	private long serverId = -1;
	private long childServerId = -1;
	private int cameraId = -1;

	/**
	 * Reads digits at fixed offsets: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15,
	 * second 17-18. A shorter string throws StringIndexOutOfBoundsException, and non-digits throw
	 * NumberFormatException.
	 */
	private static String parseAndFormatDateInfo(String date) {
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(5, 7));
		int day = Integer.parseInt(date.substring(8, 10));
		int hour = Integer.parseInt(date.substring(11, 13));
		int minute = Integer.parseInt(date.substring(14, 16));
		int second = Integer.parseInt(date.substring(17, 19));

		// Calendar months are zero-based, hence month - 1; the calendar is built in the default
		// zone.
		GregorianCalendar dateCalendar = new GregorianCalendar(year, month - 1,
				day, hour, minute, second);
		// Adding the zone offset treats the input as UTC and moves it to local wall time; with an
		// offset of minus five hours, an hour field of 14 ends up printed as 09:mm:ss AM.
		dateCalendar.add(Calendar.MILLISECOND, TimeZone.getDefault()
				.getOffset(dateCalendar.getTimeInMillis()));

		SimpleDateFormat UTCDateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		// Both formatters use the default time zone, so they print the shifted wall time;
		// Locale.US fixes the AM/PM text.
		SimpleDateFormat UTCTimeFormat = new SimpleDateFormat("hh:mm:ss a",
				Locale.US);

		return UTCDateFormat.format(dateCalendar.getTime()) + ' '
				+ UTCTimeFormat.format(dateCalendar.getTime());
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_results);
		application = (TouchViewMobile) getApplication();

		Bundle params = getIntent().getExtras();
		// On recreation, saved state replaces the intent extras; onSaveInstanceState writes the
		// same three keys.
		if (savedInstanceState != null)
			params = savedInstanceState;

		if (params != null) {
			// get data via the key
			serverId = params.getLong("serverId");
			childServerId = params.getLong("childServerId");
			cameraId = params.getInt("cameraId");
		}

		// On failure the activity finishes without building a list or registering the click
		// listener.
		if (!application.checkCameraId(serverId, childServerId, cameraId)) {
			// invalid server and/or camera id
			Toast toast = Toast.makeText(this, "Invalid camera",
					Toast.LENGTH_SHORT);
			toast.show();
			finish();
		}

		else {
			List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();

			Clip[] clips = application.clipResults;

			for (Clip clip : clips) {

				// Upper-cases only the first letter, so "motion" becomes "Motion"; an empty type
				// string would throw here.
				String type = clip.getType().substring(0, 1)
						.toUpperCase(Locale.US)
						+ clip.getType().substring(1);

				Map<String, Object> data = new HashMap<String, Object>();
				data.put("line1",
						parseAndFormatDateInfo(clip.getBegin()) + " - "
								+ parseAndFormatDateInfo(clip.getEnd()));
				data.put("line2", type + " - " + clip.getSize() + " KB");

				// A type other than these three gets no "img" entry in its row map.
				if (clip.getType().equals("scheduled")) {
					data.put("img", R.drawable.bullet_green);
				} else if (clip.getType().equals("motion")) {
					data.put("img", R.drawable.bullet_red);
				} else if (clip.getType().equals("alarm")) {
					data.put("img", R.drawable.bullet_yellow);
				}
				r.add(data);
			}

			// The key array and id array pair up by position: line1 to text1, line2 to text2, img
			// to img.
			SimpleAdapter notes = new SimpleAdapter(this, r,
					R.layout.search_results_row, new String[] { "line1",
							"line2", "img" }, new int[] { R.id.text1,
							R.id.text2, R.id.img });
			setListAdapter(notes);

			// if there were 100 records, then show warning that clip may have
			// been truncated
			if (application.clipResults.length == 100)
				showClipTruncationWarning();

			ListView lv = getListView();
			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(listItemClickListener);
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

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("serverId", serverId);
		savedInstanceState.putLong("childServerId", childServerId);
		savedInstanceState.putInt("cameraId", cameraId);
	}

	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {

			Intent intent = new Intent(DisplaySearchResultsActivity.this,
					ViewRecordedVideoActivity.class);

			// The row position indexes clipResults directly, which holds because rows were added
			// one per clip in array order.
			Clip clip = application.clipResults[pos];

			// pass clip data
			intent.putExtra("serverId", serverId);
			intent.putExtra("childServerId", childServerId);
			intent.putExtra("cameraId", cameraId);
			intent.putExtra("startDate", clip.getBegin());
			intent.putExtra("endDate", clip.getEnd());

			startActivity(intent);
		}
	};

	private void showClipTruncationWarning() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(
				"Some clips may have been truncated.  Please refine search parameters.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.setTitle("Warning");
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}

}

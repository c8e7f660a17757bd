/*
 * Lists the cameras of one server, proxy or proxy child that the user may play back, and opens the
 * start date step for the camera picked. onCreate reads serverId and childServerId from saved
 * state or the intent, picks the matching camera map, and fills two parallel lists: data with each
 * camera's CameraInfo and names with the label shown for it. The click listener maps the clicked
 * label back to its CameraInfo and passes the server, child server and camera ids on to
 * SearchSelectStartDateActivity.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;
import java.util.Map;

/**
 * Allows "Search" to select a CompleteView Mobile Camera and Server that has Clips to review.
 */
public class SearchSelectCameraActivity extends ListActivity {
	private TouchViewMobile application;
	
	/**
	 * One CameraInfo per listed camera, kept in the same order as names, so a label's place in
	 * names is its camera's place here.
	 */
	private ArrayList<CameraInfo> data;
	private ArrayList<String> names;
	
	/**
	 * -1 means no id was given; a childServerId of -1 means the cameras are not taken from a
	 * single proxy child.
	 */
	private long serverId = -1;
	private long childServerId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (TouchViewMobile) this.getApplication();
		
		if (!application.isValid()) {
			// Go back to the splash screen to log in again.
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
			this.finish();
		} else {		
			Bundle bundle;
			
			bundle = this.getIntent().getExtras();
			// After recreation the saved ids take the place of the intent extras.
			if (savedInstanceState != null)
				bundle = savedInstanceState;

			if (bundle != null) {
				serverId = bundle.getLong("serverId");
				childServerId = bundle.getLong("childServerId");
			}
			
			data = new ArrayList<CameraInfo>();
			CVServer server = application.servers.get(serverId);
			Map<Integer, Camera> cameras;
			int numCameras = 0;
			
			// An id not found among plain servers is looked up as a proxy; with a child id that
			// child's cameras are listed, otherwise the proxy's own camera map is used.
			if (server == null){
				server = application.proxyServers.get(serverId);
				
				if (childServerId > -1)
					cameras = ((CVProxyServer) server).servers.get(childServerId).getCameras();
				else
					cameras = ((CVProxyServer) server).getCameras();
			} else {
				server = application.servers.get(serverId);
				cameras = server.getCameras();
			}
			
			// index counts every camera with playback permission, named or not, so it can run
			// ahead of the camera's place in data.
			int index = 0;
			names = new ArrayList<String>();
			for (Camera camera : cameras.values()) {
				if (camera != null 
						&& camera.hasPermissionPlayback()) {
					if (camera.getName() != null) {
						CameraInfo item;
		
						if (server instanceof CVProxyServer) {
							// A proxy camera needs a child server id to be found again later; when
							// none was chosen it is taken from the camera's own server.
							long csid = childServerId;
							if (csid == -1)
								csid = camera.getServer().getServerId();
							item = new CameraInfo(
									index, serverId,
									csid, camera.getId(),
									camera.getName(), camera.getSnapshotURL(80, 80));
						} else {
							item = new CameraInfo(index, server.getServerId(), camera.getId(),
									camera.getName(), camera.getSnapshotURL(80, 80));
						}
						data.add(item);
						// A camera whose state is not "online" gets its state in brackets after
						// its name, as "Name (state)".
						if (!camera.getState().equals("online"))
							names.add(camera.getName() + " (" + camera.getState() + ")");
						else
							names.add(camera.getName());
						numCameras++;
					}
					index++;
				}
			}
			
			// With no listable camera a toast is shown and the screen closes instead of showing an
			// empty list.
			if (numCameras == 0) {
				Toast toast = Toast.makeText(this, "No cameras loaded.", Toast.LENGTH_SHORT);
				toast.show();
				this.finish();
			} else {
				String[] namesArray = names.toArray(new String[names.size()]);
			    setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, namesArray));
				
			    ListView lv = getListView();
			    lv.setTextFilterEnabled(true);
		
			    lv.setOnItemClickListener(listItemClickListener);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		application = (TouchViewMobile) this.getApplication();
		if (!application.isValid()) {
			// Go back to the splash screen to log in again.
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
			this.finish();
		}
	}

	/**
	 * The ids are saved so onCreate can rebuild the same list after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("serverId", serverId);
		outState.putLong("childServerId", childServerId);		
	}
	
	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
			// The position is in the list as the text filter shows it. The adapter holds the very
			// name objects of names, so the clicked name's place in names is its camera's in data.
			Object clicked = a_parent.getItemAtPosition(a_position);
			int index = 0;
			while (names.get(index) != clicked)
				index++;
			CameraInfo cameraInfo = data.get(index);
			Intent intent = new Intent(SearchSelectCameraActivity.this, SearchSelectStartDateActivity.class);
			intent.putExtra("serverId", cameraInfo.getServerId());
			intent.putExtra("childServerId", cameraInfo.getChildServerId());
			intent.putExtra("cameraId", cameraInfo.getCameraId());
			SearchSelectCameraActivity.this.startActivity(intent);
		}
	};
}

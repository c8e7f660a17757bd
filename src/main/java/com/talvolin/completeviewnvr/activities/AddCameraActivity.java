package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.ItemListAdapter;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Allows the user to decide which cameras of a server to add.
 */
public class AddCameraActivity extends ListActivity {
	// Currently selected server/child server ids
	private long serverId;
	private long childServerId;
	private ListView listView;
	private List<CameraInfo> data;
	private TouchViewMobile application;

	/**
	 * Handles button click events on this screen.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.doneButton:
				addCameras();
				break;
			case R.id.cancelButton:
				finish();
				break;
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera);

		application = (TouchViewMobile)getApplication();
		
		Bundle extras = getIntent().getExtras();
		// Saved state takes precedence over the intent extras, so a recreated screen keeps the
		// server it was opened for.
		if(savedInstanceState != null) {
			extras = savedInstanceState;
		}

		if(extras != null) {
			serverId = extras.getLong("serverId");
			childServerId = extras.getLong("childServerId");
		}

			Button button;

			button = (Button)this.findViewById(R.id.doneButton);
			button.setOnClickListener(buttonClickListener);

			button = (Button)this.findViewById(R.id.cancelButton);
			button.setOnClickListener(buttonClickListener);

			int i = 0;
			data = new ArrayList<CameraInfo>();

			// A null result means the id belongs to a proxy server rather than a direct server.
			CVServer server = application.servers.get(serverId);

			Map<Integer, Camera> cameras;

			boolean warnChildServersOffline = false;

			if(server == null) {
				server = application.proxyServers.get(serverId);

				// -1 means the whole proxy is listed; any other value selects one child server of
				// that proxy.
				if(childServerId > -1) {
					cameras = ((CVProxyServer)server).servers.get(childServerId).getCameras();
				} else {
					cameras = ((CVProxyServer)server).getCameras();
					// The warning is raised only when listing the whole proxy, and only if some
					// child server is not valid.
					for(CVServer childServer : ((CVProxyServer)server).servers.values()) {
						if(!childServer.isValid()) {
							warnChildServersOffline = true;
						}
					}
				}
			} else {
				cameras = server.getCameras();
			}

			if(warnChildServersOffline) {
				Toast.makeText(this, R.string.child_servers_offline_warning, Toast.LENGTH_LONG).show();
			}

			CameraInfo item;

			// Only cameras that are online, have live permission and lack quicktrack permission
			// are offered.
			for(Camera camera : cameras.values()) {
				if((camera != null)
						&& camera.getState().equals("online")
						&& camera.hasPermissionLive()
						&& !camera.hasPermissionQuicktrack()
					) {
					if(camera.getName() != null) {
						if(server instanceof CVProxyServer) {
							long csid = childServerId;

							// When the whole proxy is listed, each camera records the child server
							// it belongs to.
							if(csid == -1) {
								csid = camera.getServer().getServerId();
							}

							item = new CameraInfo(i, serverId, csid, camera.getId(), camera.getName(), camera.getSnapshotURL(80, 80));
						} else {
							item = new CameraInfo(i, server.getServerId(), camera.getId(), camera.getName(), camera.getSnapshotURL(80, 80));
						}

						data.add(item);
					}

					// Every camera that passes the filter is counted, including unnamed ones that
					// get no item. For three cameras with the middle one unnamed, the items get
					// indexes 0 and 2.
					i++;
				}
			}

			// With nothing to choose from, the screen closes at once.
			if(data.size() == 0) {
				Toast.makeText(getApplicationContext(), "No cameras loaded.", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Populate the screen with thumbnails
				ItemListAdapter adapter = new ItemListAdapter(this, data, server);
				setListAdapter(adapter);

				listView = getListView();
				listView.setItemsCanFocus(false);
				// Multiple choice mode fills getCheckedItemPositions, which both the selection
				// limit and addCameras read.
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
		}

	/**
	 * Called when application state needs to be saved.
	 * 
	 * @param outState Bundle that will hold application state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("serverId", serverId);
		outState.putLong("childServerId", childServerId);
	}

	/**
	 * When activity exits, clear the image loader cache.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Both the memory and disc caches of the shared loader are cleared every time the screen
		// stops, so thumbnails are fetched again next time.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}

	/**
	 * Handles click on a thumbnail and checks to ensure that the user can only
	 * select the number of cameras allowable by the current layout.
	 * 
	 * @param l ListView of cameras
	 * @param v View of the selected camera
	 * @param position Index of camera that was clicked
	 * @param id Id of camera that was clicked
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Determine number of selected items
		int numSelected = getNumberOfSelectedItems();

		// Only allow user to select the number of selectable cameras for the layout
		if(numSelected > application.currentLayout.getNumCols() * application.currentLayout.getNumRows()) {
			getListView().setItemChecked(position, false);
			Toast.makeText(this, "You have selected the maximum number of cameras for your current view.", Toast.LENGTH_SHORT).show();
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}

	/**
	 * Adds cameras selected on the screen.
	 */
	private void addCameras() {
		if(listView == null) {
			finish();
		} else {
			SparseBooleanArray items = listView.getCheckedItemPositions();

			if(items == null) {
				finish();
			} else {
				int itemsCount = items.size();
				// A fresh list is set even when nothing is checked. The server selection screen
				// treats an empty list as nothing added.
				application.addCameraInfo = new LinkedList<CameraInfo>();
				for(int i = 0; i < itemsCount; i++) {
					int pos = items.keyAt(i);
					boolean isChecked = items.valueAt(i);

					// Positions index data because the adapter was built from data in the same
					// order.
					CameraInfo item = data.get(pos);
					// Unchecked positions can remain in the array with a false value, so only true
					// entries are added.
					if(isChecked) {
						application.addCameraInfo.add(item);
					}
				}

				finish();
			}
		}
	}

	/**
	 * Calculates the number of currently selected cameras.
	 * 
	 * @return Number of currently selected cameras
	 */
	private int getNumberOfSelectedItems() {
		int retValue = 0;

		if(listView != null) {
			SparseBooleanArray items = listView.getCheckedItemPositions();

			if(items != null) {
				int itemsCount = items.size();

				for(int i = 0; i < itemsCount; i++) {
					// Positions that were unchecked stay in the array as false, so the array's
					// size alone is not the count.
					boolean isChecked = items.valueAt(i);

					if(isChecked) {
						retValue++;
					}
				}
			}
		}

		return retValue;
	}
}

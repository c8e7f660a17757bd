package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;

import java.util.ArrayList;

/**
 * Code to manage selecting a server from a list, and ensuring
 * it is connected, and then selecting cameras to add to the main
 * layout for display.
 */
public class AddCameraSelectServerActivity extends ListActivity {
	/**
	 * Messages sent by the connection thread arrive here and are handed to doWorkFromHandler.
	 */
	private final Handler handler = new Handler(this);
	private ArrayAdapter<CVServer> serverListAdapter;
	private ConnectToServerThread connectionThread;
	private TouchViewMobile application;
	private ProgressDialog progressDialog;
	/**
	 * Set by the connection thread before it connects, then compared in doWorkFromHandler against
	 * the refreshed user setting.
	 */
	private boolean displayServerDetailsCache;
	/**
	 * Child server ids taken before a child server reconnects, used to detect changed
	 * authorizations.
	 */
	private ArrayList<Long> childServersCache;

	/**
	 * Called when the activity is created.
	 * 
	 * @param savedInstanceState Saved instance bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (TouchViewMobile)getApplication();

		if((application.servers == null) && (application.proxyServers == null)) {
			Toast toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
			toast.show();

			finish();
		} else {
			int numServers = application.servers.size() + application.proxyServers.size();
			Toast toast;

			if(numServers == 0) {
				toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {

				serverListAdapter = new ArrayAdapter<CVServer>(this, R.layout.simple_list_item);
				populateArrayAdapter();

				if(serverListAdapter.getCount() == 0) {
					toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
					toast.show();
					finish();
				} else {
					setListAdapter(serverListAdapter);

					ListView lv = getListView();
					lv.setTextFilterEnabled(true);
					lv.setOnItemClickListener(listItemClickListener);
				}
			}
		}
	}

	/**
	 * Called when the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		application = (TouchViewMobile)getApplication();

		if(!application.isValid()) {
			// Go back to the splash screen if the user isn't authenticated.
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		} else if(application.addCameraInfo != null) {
			if(application.addCameraInfo.size() == 0) {
				application.addCameraInfo = null;
			}

			finish();
		}
	}

	/**
	 * Populates the server list.
	 */
	private void populateArrayAdapter() {
		serverListAdapter.clear();

		for(CVServer server : application.servers.values()) {
			serverListAdapter.add(server);
		}

		for(CVProxyServer server : application.proxyServers.values()) {
			// The live user setting is used when the proxy is valid, and the cached value
			// otherwise.
			boolean displayServerDetails = server.getDisplayServerDetailsCache();

			if(server.isValid()) {
				displayServerDetails = server.getUser().displayServerDetails();
			}

			// A proxy appears either as its child servers or as a single entry, never both.
			if(displayServerDetails) {
				for(CVServer childServer : server.servers.values()) {
					serverListAdapter.add(childServer);
				}
			} else {
				serverListAdapter.add(server);
			}
		}
	}

	/**
	 * Called when a server is selected from the list
	 */
	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Intent serverIntent = new Intent(AddCameraSelectServerActivity.this, AddCameraActivity.class);
			CVServer server = serverListAdapter.getItem(pos);
			long serverIntentId = server.getServerId();
			// -1 marks a server that is not a child; a child is addressed by its parent's id plus
			// its own id.
			long childServerIntentId = -1;

			if(server.getParent() != null) {
				serverIntentId = server.getParent().getServerId();
				childServerIntentId = server.getServerId();
			}

			if(!server.isValid()) {
				// A server whose last attempt failed is reported offline without another
				// connection attempt.
				if(!server.getLastConnectionAttemptFailed()) {
					progressDialog = new ProgressDialog(AddCameraSelectServerActivity.this);
					progressDialog.setMessage("Loading cameras. Please wait.");
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(onCancelListener);
					progressDialog.setCancelable(true);
					progressDialog.show();

					connectionThread = new ConnectToServerThread(serverIntentId, childServerIntentId);
					connectionThread.start();
				} else {
					showDialog("Server Offline", "The server is offline.");
				}
			} else {
				serverIntent.putExtra("serverId", serverIntentId);
				serverIntent.putExtra("childServerId", childServerIntentId);

				startActivity(serverIntent);
			}
		}
	};

	/**
	 * Cancels the running connection attempt when the progress dialog is cancelled.
	 */
	private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if(connectionThread != null) {
				// The thread keeps running; the flag only stops it from delivering its result.
				connectionThread.cancelled = true;
				connectionThread = null;
			}
		}
	};

	/**
	 * Show a dialog with an error message.
	 *
	 * @param title Dialog title
	 * @param message Dialog message
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(title);
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}

	private static class Handler extends WeakHandler<AddCameraSelectServerActivity> {
		public Handler(AddCameraSelectServerActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(AddCameraSelectServerActivity obj, Message msg) {
			obj.doWorkFromHandler(msg);
		}
	}

	/**
	 * When a handler message is passed to the UI thread, this method is executed to finish
	 * off the connection attempt. It refreshes the server list and, if the server is
	 * connected and its settings haven't changed, launches the camera selection activity.
	 */
	private void doWorkFromHandler(Message msg) {
		progressDialog.dismiss();
		// obj is null when the server could not be found, which ends in the failed connection
		// message.
		CVServer server = (CVServer)msg.obj;
		// The list is rebuilt because connecting can change which proxies and child servers are
		// shown.
		populateArrayAdapter();
		serverListAdapter.notifyDataSetChanged();

		if(serverListAdapter.getCount() == 0) {
			Toast toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
			toast.show();
			finish();
		} else {
			// Ensure on a proxy server connection that the display server details setting hasn't changed.
			if((server != null) && ((server.getServerType() == CVServerType.ChildServer) || (server.getServerType() == CVServerType.Proxy))) {
				CVProxyServer proxyServer;

				if(server.getParent() == null) {
					proxyServer = (CVProxyServer)server;
				} else {
					proxyServer = server.getParent();
				}

				if(proxyServer.getUser() != null) {
					boolean currentDisplayServerDetails = proxyServer.getUser().displayServerDetails();

					if(currentDisplayServerDetails != displayServerDetailsCache) {
						// Display server details has been changed, display an alert
						// and require a re-sync!
						Toast.makeText(this, R.string.display_server_details_change, Toast.LENGTH_SHORT).show();
						// Returns without opening the camera screen, so the user must re-sync
						// first.
						return;
					}
				}
			}

			// Ensure that the child servers we were authorized to are still authorized when refreshed.
			if((server != null) && (childServersCache != null)) {
				if(server.getParent() != null) {
					CVProxyServer proxyServer = server.getParent();
					ArrayList<Long> currentChildServers = new ArrayList<Long>(proxyServer.getServers().keySet());

					// Comparing sizes and checking containment both ways compares the ids as sets.
					// For example, [1, 2] and [2, 3] differ.
					if((childServersCache.size() != currentChildServers.size()) || !(childServersCache.containsAll(currentChildServers) && currentChildServers.containsAll(childServersCache))) {
						// These server id's are different, which means either servers have been unassigned/reassigned
						// or new servers have been assigned to the user, either way, display a message and return.
						Toast.makeText(this, R.string.authorized_servers_change, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			if((server != null) && server.isValid()) {
				long serverIntentId = server.getServerId();
				long childServerIntentId = -1;

				if(server.getParent() != null) {
					serverIntentId = server.getParent().getServerId();
					childServerIntentId = server.getServerId();
				}

				Intent serverIntent = new Intent(this, AddCameraActivity.class);
				serverIntent.putExtra("serverId", serverIntentId);
				serverIntent.putExtra("childServerId", childServerIntentId);

				startActivity(serverIntent);
			} else {
				Toast.makeText(this, "Unable to connect to server.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Thread used to establish a connection on a separate thread. Once this connection
	 * completes the established server is sent along in the handler, which executes code
	 * on the UI thread. So if a network connection is slow, the UI won't get locked.
	 */
	private class ConnectToServerThread extends Thread {
		private final long serverId, childServerId;
		public boolean cancelled;

		public ConnectToServerThread(long serverId, long childServerId) {
			this.serverId = serverId;
			this.childServerId = childServerId;
			this.cancelled = false;
		}

		@Override
		public void run() {
			CVServer server = application.getServer(serverId, childServerId);

			if(server == null) {
				// An empty message carries a null obj.
				handler.sendMessage(new Message());
			} else {
				// Ensure that the server is currently authorized before allowing
				// the user to access cameras on it.
				if(server.getServerType() == CVServerType.Server) {
					server.connect();
				} else if(server.getServerType() == CVServerType.Proxy) {
					// If this is a proxy server, establish connections with each
					// of its child servers.
					CVProxyServer proxyServer = (CVProxyServer)server;
					// The setting is captured before connecting so that a change made on the
					// server is detectable afterwards.
					displayServerDetailsCache = proxyServer.getDisplayServerDetailsCache();
					proxyServer.connect();
					proxyServer.connectToChildServers();
				} else if(server.getServerType() == CVServerType.ChildServer) {
					CVProxyServer proxyServer = server.getParent();
					displayServerDetailsCache = proxyServer.getDisplayServerDetailsCache();
					childServersCache = new ArrayList<Long>(proxyServer.getServers().keySet());

					// The parent proxy is connected first, and only when it is not already valid.
					if(!proxyServer.isValid()) {
						proxyServer.connect();
					}

					server.connect();
				}

				// Pass the server on to the UI thread unless the attempt was cancelled.
				Message msg = new Message();
				msg.obj = server;

				if(!cancelled) {
					handler.sendMessage(msg);
				}
			}
		}
	}
}

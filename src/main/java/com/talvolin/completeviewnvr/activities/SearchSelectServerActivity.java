/*
 * Lists servers for a clip search and, once the picked server is connected, opens camera selection
 * with its ids. populateArrayAdapter builds the list from plain servers and from proxies, each
 * proxy shown either as one entry or as its child servers. A click on a server that is not valid
 * starts ConnectToServerThread under a cancellable progress dialog; the thread connects by server
 * type and posts the server to handler. doWorkFromHandler rebuilds the list and moves on only if
 * the proxy's display setting and set of child servers did not change while connecting.
 */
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
 * Allows "Search" to select a CompleteView Mobile Server to retrieve Clips from.
 */
public class SearchSelectServerActivity extends ListActivity {
	private TouchViewMobile application;		
	private ArrayAdapter<CVServer> serverListAdapter;
	
	final Handler handler = new Handler(this);
	private ProgressDialog progressDialog;
	
	private ConnectToServerThread connectionThread;
	
	/**
	 * Captured by the connection thread before connecting and compared in doWorkFromHandler with
	 * the values after it; childServersCache is set only in the child server branch.
	 */
	private boolean displayServerDetailsCache;
	private ArrayList<Long> childServersCache;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (TouchViewMobile) this.getApplication();

		if (application.servers == null && application.proxyServers == null) {
			Toast toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
			toast.show();

			this.finish();
		} else {
			// Both maps are counted; with none at all the screen closes.
			int numServers = application.servers.size() + application.proxyServers.size();
			
			if (numServers == 0) {
				Toast toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
				toast.show();

				this.finish();
			} else {
				serverListAdapter = new ArrayAdapter<CVServer>(this, R.layout.simple_list_item);
				populateArrayAdapter();
				
				// The adapter can still be empty, for example with one proxy that lists its
				// children separately but has no child servers.
				if (serverListAdapter.getCount() == 0) {
					Toast toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
					toast.show();
					this.finish();
				} else {
					setListAdapter(serverListAdapter);

    				ListView lv = getListView();
    				lv.setTextFilterEnabled(true);

    				lv.setOnItemClickListener(listItemClickListener);
				}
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
	
	private void populateArrayAdapter() {
		serverListAdapter.clear();
		
		for (CVServer server : application.servers.values()) {
			serverListAdapter.add(server);
		}
		
		for (CVProxyServer proxyServer : application.proxyServers.values()) {
			// The cached setting is used unless the proxy is connected, in which case the user's
			// current setting decides; true lists each child server, false lists the proxy as one
			// entry.
			boolean displayServerDetails = proxyServer.getDisplayServerDetailsCache();
			if (proxyServer.isValid())
				displayServerDetails = proxyServer.getUser().displayServerDetails();
			
			if (displayServerDetails) {
				for (CVServer childServer : proxyServer.servers.values()) {
					serverListAdapter.add(childServer);
				}
			} else
				serverListAdapter.add(proxyServer);
		}
	}

	private void showOfflineServerDialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("The server is offline.")
		   .setCancelable(false)
		   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		       }
		   });
		
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Server Offline");
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}
	
	private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface arg0) {
			// mark the running connection attempt as cancelled
			if (SearchSelectServerActivity.this.connectionThread != null) {
				SearchSelectServerActivity.this.connectionThread.cancelled = true;
				SearchSelectServerActivity.this.connectionThread = null;
			}
		}
		
	};
	
	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
			Intent intent = new Intent(SearchSelectServerActivity.this, SearchSelectCameraActivity.class);

			CVServer server = serverListAdapter.getItem(a_position);
			
			long serverId = server.getServerId();
			long childServerId = -1;
			
			// A child entry sends its parent's id as serverId and its own as childServerId; other
			// entries send -1 as childServerId.
			if (server.getParent() != null) {
				serverId = server.getParent().getServerId();
				childServerId = server.getServerId();
			}
						
			// An unconnected server is connected in the background, unless its last attempt
			// failed, in which case the offline dialog is shown and no retry is made.
			if (!server.isValid()) {
				if (!server.getLastConnectionAttemptFailed()) {
					progressDialog = new ProgressDialog(SearchSelectServerActivity.this);
					progressDialog.setMessage("Loading cameras. Please wait.");
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(onCancelListener);
					progressDialog.setCancelable(true);
					progressDialog.show();

					connectionThread = new ConnectToServerThread(serverId, childServerId);
					connectionThread.start();
				} else {
					showOfflineServerDialog();
				}
			} else {
				intent.putExtra("serverId", serverId);
				intent.putExtra("childServerId", childServerId);
				
				SearchSelectServerActivity.this.startActivity(intent);
			}
		}
	};
	
	private class ConnectToServerThread extends Thread {
		private final long serverId;
		private final long childServerId;

		public boolean cancelled;

		public ConnectToServerThread(long serverId, long childServerId) {
			this.serverId = serverId;
			this.childServerId = childServerId;

			cancelled = false;
		}

		@Override
		public void run() {
			// A null result posts an empty message; its null obj leads doWorkFromHandler to the
			// "Unable to connect" toast.
			CVServer server = application.getServer(serverId, childServerId);

			if (server == null) {				
				handler.sendMessage(new Message());
			} else {
				// A proxy connects and then its child servers; a child connects its parent first
				// when the parent is not valid, then itself.
				if (server.getServerType() == CVServerType.Server) {
					server.connect();
				} else if (server.getServerType() == CVServerType.Proxy) {
					CVProxyServer proxy = (CVProxyServer) server;
					// The setting is read before connecting so doWorkFromHandler can tell whether
					// connecting changed it.
					displayServerDetailsCache = proxy.getDisplayServerDetailsCache();
					proxy.connect();
					proxy.connectToChildServers();
				} else if (server.getServerType() == CVServerType.ChildServer) {
					CVProxyServer parent = server.getParent();
					displayServerDetailsCache = parent.getDisplayServerDetailsCache();
					// The child ids are copied before connecting so a change in the authorized
					// servers can be detected afterwards.
					childServersCache = new ArrayList<Long>(parent.getServers().keySet());
					if (!parent.isValid())
						parent.connect();
					
					server.connect();					
				}

				Message msg = new Message();
				msg.obj = server;

				// Only display the handler message if the thread hasn't been cancelled.
				if (!cancelled)
					handler.sendMessage(msg);
			}
		}
	}

	public void doWorkFromHandler(Message msg) {
		// The list is rebuilt because connecting can change which proxies are expanded and which
		// children they have.
		progressDialog.dismiss();

		CVServer server = (CVServer) msg.obj;
		
		populateArrayAdapter();
		serverListAdapter.notifyDataSetChanged();
		
		if (serverListAdapter.getCount() == 0) {
			Toast toast = Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT);
			toast.show();

			this.finish();
		} else {
			if (server != null 
					&& (server.getServerType() == CVServerType.ChildServer
							|| server.getServerType() == CVServerType.Proxy)) {
				CVProxyServer proxy;
				if (server.getParent() == null)
					proxy = (CVProxyServer) server;
				else
					proxy = server.getParent();
				if (proxy.getUser() != null) {
					boolean currentDisplayServerDetails = proxy.getUser().displayServerDetails();
					// A changed setting changes the list's layout, so a toast is shown and the
					// user picks again instead of moving on.
					if (currentDisplayServerDetails != displayServerDetailsCache) {
						Toast.makeText(this, R.string.display_server_details_change, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}			

			if (server != null 
					&& childServersCache != null
					&& server.getParent() != null) {
				CVProxyServer parent = server.getParent();

				ArrayList<Long> currentChildServers = new ArrayList<Long>(parent.getServers().keySet());
				// Same size and each containing the other means the same ids; for example {3,5}
				// against {3,7} has equal sizes but fails because 7 is missing from the cache.
				boolean childServersEqual = (childServersCache.size() == currentChildServers.size()
											&& childServersCache.containsAll(currentChildServers)
											&& currentChildServers.containsAll(childServersCache));

				if (!childServersEqual) {
					Toast.makeText(this, R.string.authorized_servers_change, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			// Only a server valid after connecting opens camera selection, with ids built the same
			// way as in the click listener.
			if (server != null
					&& server.isValid()) {
				long serverId = server.getServerId();
				long childServerId = -1;

				if (server.getParent() != null) {
					serverId = server.getParent().getServerId();
					childServerId = server.getServerId();
				}
			
				Intent intent = new Intent(SearchSelectServerActivity.this, SearchSelectCameraActivity.class);
				intent.putExtra("serverId", serverId);
				intent.putExtra("childServerId", childServerId);
			
				SearchSelectServerActivity.this.startActivity(intent);
			} else {
				Toast toast = Toast.makeText(this, "Unable to connect to server.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	/**
	 * Passes each posted message on to doWorkFromHandler.
	 */
	private static class Handler extends WeakHandler<SearchSelectServerActivity> {
      public Handler(SearchSelectServerActivity activity) {
         super(activity);
      }

      @Override
      public void handleMessage(SearchSelectServerActivity activity, Message msg) {
         activity.doWorkFromHandler(msg);
      }
    }
}

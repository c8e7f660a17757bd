/*
 * Lists every direct and proxy server held by the application so each can be edited or
 * reconnected. Each row's click listener reads two view tags, a view code and a server id: code 1
 * opens EditServerActivity for that server, and any other code starts a refresh. A refresh shows a
 * cancelable progress dialog and starts ConnectToServerThread, which connects the server and posts
 * it through handler to doWorkFromHandler. doWorkFromHandler dismisses the dialog, redraws the
 * list and reports a failed connection. The servers list is shared with listAdapter and is
 * refilled in place on every onResume.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.EditServersAdapter;

import java.util.ArrayList;

public class EditServersActivity extends ListActivity {
	private TouchViewMobile application;
	/**
	 * Backing list handed to listAdapter in onCreate; onResume clears and refills this same
	 * object, so the adapter never needs replacing.
	 */
	private ArrayList<CVServer> servers;
	private EditServersAdapter listAdapter;
	private ProgressDialog progressDialog;
	
	/**
	 * Holds only the most recently started refresh; a thread started earlier keeps running and can
	 * still post its result.
	 */
	private ConnectToServerThread connectionThread;
	final Handler handler = new Handler(this);
	
	private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {		
		@Override
		public void onCancel(DialogInterface dialog) {
			if(connectionThread != null) {
				System.out.println("cancelling thread");
				
				// The running connect is not stopped; the flag is only checked after connect
				// returns, so the result is dropped instead of posted.
				connectionThread.cancelled = true;
				connectionThread = null;
			}
		}
	};
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both tags are read as boxed values, so every clicked view must carry them.
			int view = (Integer)v.getTag(R.string.tag_view);
			long serverId = (Long)v.getTag(R.string.tag_server_id);
			
			if(view == 1) {
				Intent intent = new Intent(EditServersActivity.this, EditServerActivity.class);
				// The server is fetched by id from the application rather than from the list, so a
				// server no longer known there shows the toast instead of opening the editor.
				CVServer server = application.getServer(serverId);
				
				if(server == null) {
					Toast.makeText(EditServersActivity.this, "Invalid server.", Toast.LENGTH_SHORT).show();
				}
				else {
					intent.putExtra("serverId", server.getServerId());
					startActivity(intent);
				}
			}
			else {
				progressDialog = new ProgressDialog(EditServersActivity.this);
				progressDialog.setMessage("Refreshing server(s). Please wait.");
				progressDialog.setTitle("");
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(onCancelListener);
				progressDialog.setCancelable(true);
				progressDialog.show();
				
				// Each refresh creates a new thread, so rapid taps can run several connections at
				// once.
				connectionThread = new ConnectToServerThread(serverId);
				connectionThread.start();
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_servers);
		
		application = (TouchViewMobile)getApplication();
		
		// The activity closes at once when no servers are loaded, whether either map is null or
		// their combined size is zero.
		if(application.servers == null || application.proxyServers == null) {
			Toast toast = Toast.makeText(EditServersActivity.this, "No servers loaded.", Toast.LENGTH_SHORT);
		    toast.show();
		    finish();
		}
		else {
			// Direct and proxy servers are counted together, so one proxy and no direct servers
			// still opens the screen.
			int numServers = application.servers.size() + application.proxyServers.size();
			
			if(numServers == 0) {
				Toast toast = Toast.makeText(EditServersActivity.this, "No servers loaded.", Toast.LENGTH_SHORT);
			    toast.show();
			    finish();
			}
			else {
			    servers = new ArrayList<CVServer>();				
				listAdapter = new EditServersAdapter(this, servers, clickListener);
				setListAdapter(listAdapter);
				
				ListView serversList = getListView();
			    serversList.setItemsCanFocus(true);
				serversList.setTextFilterEnabled(true);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		application = (TouchViewMobile)getApplication();
		
		// Go to the main login screen if we have no valid config.
		if(application.isValid() == false) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			// Clearing first keeps repeated resumes from adding the same servers twice; direct
			// servers are added before proxies.
			servers.clear();
			
			for(CVServer server : application.servers.values())
				servers.add(server);
			
			for(CVProxyServer proxyServer : application.proxyServers.values())
				servers.add(proxyServer);
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Forwards every message it handles to the activity's doWorkFromHandler.
	 */
	private static class Handler extends WeakHandler<EditServersActivity> {
		public Handler(EditServersActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(EditServersActivity activity, Message msg) {
			activity.doWorkFromHandler(msg);
		}		
	}
	
	public void doWorkFromHandler(Message msg) {	
		// Relies on progressDialog having been created by the click listener that started the
		// thread.
		progressDialog.dismiss();
		
		// obj is null when the thread found no server for the id, which gets the same failure
		// toast as an invalid server.
		CVServer server = (CVServer)msg.obj;
		listAdapter.notifyDataSetChanged();
		
		if(server == null || !server.isValid())
			Toast.makeText(this, "Unable to connect to server.", Toast.LENGTH_SHORT).show();
	}
	
	private class ConnectToServerThread extends Thread {
		private final long serverId;
		/**
		 * volatile so the write made by the cancel listener is seen by this thread once its
		 * connect returns.
		 */
		public volatile boolean cancelled;
		
		public ConnectToServerThread(long serverId) {
			this.serverId = serverId;
			this.cancelled = false;
		}
		
		@Override
		public void run() {
			CVServer server = application.getServer(serverId);
			
			// This empty message is sent even if the dialog was cancelled, so doWorkFromHandler
			// still runs.
			if(server == null)
				handler.sendMessage(new Message());
			else {
				// A proxy connects itself and then its child servers; the cast assumes every
				// non-Server type is a CVProxyServer.
				if(server.getServerType().equals(CVServerType.Server)) {
					server.connect();
				}
				else {
					CVProxyServer proxy = (CVProxyServer)server;
					proxy.connect();
					proxy.connectToChildServers();
				}
								
				Message msg = new Message();
				msg.obj = server;
				
				if(!cancelled)
					handler.sendMessage(msg);
			}
		}
	}
}

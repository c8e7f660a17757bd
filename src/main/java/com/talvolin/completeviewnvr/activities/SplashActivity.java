package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.widget.LinearLayout;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.AppUpdater;
import com.talvolin.completeviewnvr.utils.BaseAddDemoServerAsyncTask;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;

import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity	
{
	/**
	 * Handler here is the nested class below, not android.os.Handler. The connect threads only
	 * send it messages, and all counting happens in doWorkFromHandler.
	 */
	final Handler connectToServerHandler = new Handler(this);
	
	private TouchViewMobile application;
	private boolean isPaused = false;	
	private int numServersConnected = 0;
	private int numServersConnecting = 0;
	private boolean running = true;
	private boolean finishedCalling = false;
	private boolean demoServerAddFailed;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);            
        setContentView(R.layout.splash);  
        
        // Check to see if this activity is the root activity
        // If it isn't, and it was started as MAIN->LAUNCHER, just finish
        if (!isTaskRoot()) 
        {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                // Returning here skips all setup, so a relaunch from the launcher never starts a
                // second InitializeThread.
                return;
            }
        }
        
        application = (TouchViewMobile) getApplication();
                
        TouchViewMobile.appName = getResources().getString(R.string.app_name);
        TouchViewMobile.appVersion = application.getAppVersion();
        
        // Set auth store info for Certs
        CertificateManager.getInstance().setStorePath(this.getFilesDir());
        
        // Set the background color from the color in the values resource
        String backgroundColor = getResources().getString(R.string.splash_screen_background_color);
        LinearLayout root = (LinearLayout)findViewById(R.id.splashRoot);
        // Color.parseColor throws IllegalArgumentException if the resource string is not a valid
        // colour.
        root.setBackgroundColor(Color.parseColor(backgroundColor));
        if (!isNetworkAvailable()) 
        {
        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        	  {
        	      public void onClick(DialogInterface dialog, int which)
        	      {
        	    	  SplashActivity.this.finish();
        	      }
        	  });
        	alertDialog.setIcon(R.drawable.ic_menu_about);
        	alertDialog.setTitle("Error");
        	alertDialog.setMessage("No network available.");
        	alertDialog.show();
        }
        
        // Settings must exist before InitializeThread starts, because it reads them immediately.
        application.settings = new Settings(getApplicationContext());        
        
        Thread initThread = new InitializeThread();
        // This runs even when the offline dialog is shown. The OK button only finishes this
        // activity.
        initThread.start();
    }	
	
	@Override
	public void onResume()
	{
		super.onResume();
		isPaused = false;
		
		// If the ConnectToServerThreads were done while we were paused  
		// (So we can't call startViewCamerasActivity from there)
		// AND we never called it after onResume
		// Then call it now
		if (!running && !finishedCalling) 
		{			
			startViewCamerasActivity();
			finish();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		isPaused = true;
	}	
	
	private void handleFirstRunAfterInstall() 
	{
		addDemoServer();
	}	
	
	private void addDemoServer() 
	{
		CVServer demoServer = application.createDemoServer();            
        if (demoServer != null) 
        {        	
            BaseAddDemoServerAsyncTask addDemoServerTask = new BaseAddDemoServerAsyncTask(application, demoServer);            
            try 
            {
            	// get() blocks this background thread until the task finishes. An interrupt or an
            	// exception thrown inside the task counts as a failed add.
            	demoServer = addDemoServerTask.execute().get();
            	// If createDemoServer returns null, the flag keeps its default of false.
            	demoServerAddFailed = demoServer == null || !demoServer.isValid();
            }
            catch(Exception ex) 
            {
            	demoServerAddFailed = true;
            }
        }
	}

	private void startViewCamerasActivity()
	{
		Intent viewCameras = new Intent(this, ViewCamerasActivity.class);
		viewCameras.putExtra("demoServerAddFailed", demoServerAddFailed);
		startActivity(viewCameras);
	}
	
	private void startServerConnectionThreads() 
	{
		// Each id in this list corresponds to a server that is in our current layout 
		// If there were 3 cameras from server 'Alpha' then its id should only appear once in this list
		// Same with 'Beta', 'Gamma', etc.
		CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();
		long currentLayoutId = application.settings.getCurrentLayoutId();
		
		List<Long> serversInLayout = layoutDataSource.getDistinctServersInLayout(currentLayoutId);
		Map<Long, List<Long>> proxyServersInLayout = layoutDataSource.getDistinctProxyServersInLayout(currentLayoutId);
		
		// Each thread sends exactly one message when its connect attempt ends, whether it
		// succeeded or failed. This count, whole before the first thread starts, is what
		// doWorkFromHandler compares those messages against.
		numServersConnecting = serversInLayout.size() + proxyServersInLayout.size();
		
		// For each server in our layout start a thread to connect to it
		for (Long serverId : serversInLayout) 
		{
			ConnectToServerThread t = new ConnectToServerThread(serverId, CVServerType.Server);			
			t.start();		
		}
		
		// Do the same thing for proxy servers too
		// Only the child servers of a proxy that appear in the layout are passed along to connect to
		for (Map.Entry<Long, List<Long>> proxyServer : proxyServersInLayout.entrySet()) {
		      long serverId = proxyServer.getKey();
		      List<Long> childServerIds = proxyServer.getValue();
		      
		      ConnectToServerThread t = new ConnectToServerThread(serverId, childServerIds, CVServerType.Proxy);		      			
			  t.start();	
		}		
	}
	
	public void doWorkFromHandler(Message msg)
	{
		if (this.application.isValid()) 
		{
			// A message arriving while application.isValid() is false is not counted, so it can
			// never bring numServersConnected up to numServersConnecting.
			numServersConnected++;			
			// When num connected equals num connecting, then we're done
			if (numServersConnected == numServersConnecting) 
			{
				if (!isPaused) 
				{									
					startViewCamerasActivity();		
					finish();
					// So we don't get here again when resuming, and the ConnectToServerThreads
					// haven't actually finished running by the time we resume again
					finishedCalling = true;
				}				
				// This is cleared even when paused, so onResume can see !running with
				// finishedCalling still false and start ViewCamerasActivity itself.
				running = false;
			}
		}
	}
	
	// Checks to see if we're on a network
	private boolean isNetworkAvailable() 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) 
			this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return ni != null && ni.isAvailable();
	}
	
	/**
	 * This work stays off the UI thread: updates, database, servers, first-run demo server,
	 * current layout, certificates, and then the connection threads.
	 */
	private class InitializeThread extends Thread
	{
        public void run()
        {
        	AppUpdater updater = new AppUpdater(application);
        	updater.performUpdate();
        	
    		// Mark that currently running version was what was installed last run
    		application.settings.setLastRunAppVersion(updater.getCurrentVersion());
    		
			// The shared database is only opened when it is missing or has been closed.
			if(TouchViewMobile.db == null || !TouchViewMobile.db.isOpen())
			{
		        DBManager dbManager = DBManager.getInstance(application.getApplicationContext());
		        TouchViewMobile.db = dbManager.getWritableDatabase();
			}				
			
			// Start each view as a 'null' view
	        application.cameraSecurityViews = new BaseSecurityMediaView[16];			
			
			ServerDataSource serverDataSource = ServerDataSource.getInstance();
			CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();
				        					
			application.servers = serverDataSource.getAllServers();
			application.proxyServers = serverDataSource.getAllProxyServers();
			
	        boolean firstRunFlag = application.settings.getFirstRunFlag();
	        boolean defaultSettings = application.settings.allSettingsAreDefaults();
	        
	        // If the user hasn't said it's their first run, and all the settings are defaults
	        // then it's the first time the app has run since install
	        // So add the demo server
	        boolean firstRunAfterInstall = (!firstRunFlag && defaultSettings) ? true : false;
	        
	        if (firstRunAfterInstall)
	        {
				handleFirstRunAfterInstall();
	        	// The flag is set even when the demo add failed, so the add is not retried on a
	        	// later start.
	        	application.settings.setFirstRunFlag();
	        }
	        
	        long currentLayoutId = application.settings.getCurrentLayoutId();
	        int numLayouts = layoutDataSource.getNumberOfLayouts();
	        
	        // Handles the case where there are no layouts
	        CustomLayout layout = null;
	        // With no layouts at all, a 2x2 default layout at index 0 is saved. The returned copy
	        // supplies the id stored as the current layout.
	        if (numLayouts == 0) 
	        {
	        	String defaultLayoutName = getString(R.string.default_layout_name);
        		layout = new CustomLayout(defaultLayoutName, 2, 2);	
        		layout.setIndex(0);
        		
	        	layout = layoutDataSource.addLayout(layout); 
	        	application.settings.setCurrentLayoutId(layout.getLayoutId());
	        }
	        else 
	        {
	        	// The current layout id is used as stored and is only replaced when there are no
	        	// layouts.
	        	layout = layoutDataSource.getLayoutByLayoutId(currentLayoutId, true);
	        }
	        
	        application.currentLayout = layout;
	        
	        // Load in trusted certificate store
	        CVServer.trustedCertificateStore = CertificateManager.getInstance().loadTrustedCertificateStore(); 
	        
	        // If we're on a network
	        // Start each of the server connection threads
			if (isNetworkAvailable()) {
				startServerConnectionThreads();
			}
			
			// If it turns out we have no servers in the layout
			// Then we need to start the ViewCamerasActivity here
			if (numServersConnecting == 0) 
			{
				startViewCamerasActivity();	
				finish();
			}
        }        
	}	
	
	/**
	 * Connects one server, or one proxy plus the listed child servers, and then reports back
	 * through connectToServerHandler.
	 */
	private class ConnectToServerThread extends Thread
	{
		private final long serverId;
		private final CVServerType type;
		private final List<Long> childServerIds;
		
		public ConnectToServerThread(long serverId, CVServerType serverType) 
		{
			// A null child list means there are no child servers to connect to.
			this(serverId, null, serverType);			
		}
		
		public ConnectToServerThread(long serverId, List<Long> childServerIds, CVServerType serverType) 
		{
			this.serverId = serverId;
			this.type = serverType;
			this.childServerIds = childServerIds;
		}
		
		@Override
       public void run() 
		{
			// Check which type of server we need to connect to
			if (type == CVServerType.Server) 
			{				
				// serverId comes from the current layout and is looked up in the servers loaded by
				// InitializeThread.
				CVServer server = application.servers.get(serverId);
				server.connect();
				// Sent after every connect attempt, failed or not, so the counts can still meet.
				connectToServerHandler.sendEmptyMessage(0);
			}
			else if (type == CVServerType.Proxy) 
 		   	{
				CVProxyServer server = application.proxyServers.get(serverId);
				server.connect();						
				
				// If the connect succeeded and child servers were specified, connect to them
				if (!server.getLastConnectionAttemptFailed() && childServerIds != null) 
				{
					server.connectToChildServers(childServerIds);
				}
				connectToServerHandler.sendEmptyMessage(0);
 		   	}
		}
	}
	
	/**
	 * Being static, this class holds no implicit reference to the activity.
	 */
	private static class Handler extends WeakHandler<SplashActivity>
	{
		public Handler(SplashActivity activity) {
			super(activity);
		}
		
		public void handleMessage(SplashActivity activity, Message msg) 
		{
			activity.doWorkFromHandler(msg);		
		}		
	}
	

}

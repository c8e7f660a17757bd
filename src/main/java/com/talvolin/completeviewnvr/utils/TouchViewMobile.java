package com.talvolin.completeviewnvr.utils;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Application object shared by the whole process; activities read servers, layout, settings and db
 * from here, and the static fields are reachable without a context.
 */
public class TouchViewMobile extends Application {
	
	/**
	 * Read by getUserAgentHeaderValue and getStorageDirectory; string concatenation puts the text
	 * "null" into both results while this is unset.
	 */
	public static String appName = null;
	public static String appVersion = null;
	public static String deviceId = null;
	public static String streamCookie = null;
	public Map<Long, CVServer> servers;			// <serverId, CVServer>
	public Map<Long, CVProxyServer> proxyServers;	// <serverId, CVProxyServer>
	public CustomLayout currentLayout;			// CameraInfo for every camera view position
	public boolean layoutDirty = false;			// Used to indicate if changes to layout were made before saving
	public boolean configDirty = false;
	public BaseSecurityMediaView[] cameraSecurityViews;
	public Queue<CameraInfo> addCameraInfo = null;
	public Clip[] clipResults;
	public Settings settings;
	/**
	 * Static so it outlives any one activity. isValid reports false while it is null, and
	 * onTerminate closes it.
	 */
	public static SQLiteDatabase db = null;
	
	/**
	 * With appName "X", appVersion "1.2" and release "4.4" this yields "X v1.2 | Android v4.4".
	 */
	public static String getUserAgentHeaderValue() {
		return appName + " v" + appVersion + " | Android v" + Build.VERSION.RELEASE;
	}
	
	/**
	 * Ends with a slash so a file name can be appended directly. takeSnapshot builds the same
	 * directory itself.
	 */
	public static String getStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		File path = new File(getStorageDirectory());
		// The mkdirs result is not checked; an existing directory is fine.
		path.mkdirs();
		
		// Initialize the universal image loader
		File cacheDir = StorageUtils.getCacheDirectory(this.getApplicationContext());
		// ImageLoader is a singleton and must be initialised before any image is displayed, so
		// this runs at process start. The disc cache has no size limit, and every image load goes
		// through this downloader.
		ImageLoaderConfiguration imgConfig = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
		        .discCache(new UnlimitedDiscCache(cacheDir))
		        .imageDownloader(new AuthURLConnectionImageDownloader(this.getApplicationContext()))
		        .build();

		ImageLoader.getInstance().init(imgConfig);
		
		// deviceId stays null until this line runs, and isValid is false until then.
		deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	
	public boolean checkCameraId(long serverId, long childServerId, int cameraId) {
		boolean cameraIdFound = false;
		// Without full app state this returns false rather than touching the maps.
		if (isValid()) {
			Map<Integer, Camera> cameras = null;
			CVServer server = this.servers.get(serverId);
			// An id missing from the direct servers is looked up as a proxy, and childServerId
			// then picks a server behind that proxy. An id found in neither leaves cameras null.
			if (server == null) {
				CVProxyServer proxyServer = this.proxyServers.get(serverId);
				server = (proxyServer == null || proxyServer.servers == null) ? null : proxyServer.servers.get(childServerId);
			}
			if (server != null) {
				cameras = server.getCameras();
			}
			
			if (cameras != null && cameras.containsKey(cameraId)) {
				cameraIdFound = true;
			}
		}
		
		return cameraIdFound;
	}
	
	/**
	 * Guard used before the maps and layout are read. It also requires a layout of at least one
	 * row and one column.
	 */
	public boolean isValid() {
		return db != null &&
				deviceId != null &&
				this.servers != null &&
				this.proxyServers != null &&
				this.currentLayout != null &&
				this.currentLayout.cameraPositions != null &&
				this.cameraSecurityViews != null &&
				this.settings != null &&
				currentLayout.getNumRows() >= 1 &&
				currentLayout.getNumCols() >= 1;
	}	
	
	/**
	 * Returns true if the camera is in the current layout already
	 * 
	 * @param cInfo camera to look for
	 * @return true if a layout position shows the camera
	 */
	public boolean cameraIsInView(CameraInfo cInfo) {
		boolean isInView = false; 
		if (cInfo != null && this.isValid()) {
			// Only the first rows*cols positions are checked; a 2x3 layout scans indexes 0 to 5. A
			// camera is matched on server, child server and camera id together.
			for (int i = 0; i < this.currentLayout.getNumRows() * this.currentLayout.getNumCols(); i++) {
				CameraInfo curInfo = this.currentLayout.cameraPositions[i];
				if (curInfo != null &&
						curInfo.getServerId() == cInfo.getServerId() && 
						curInfo.getChildServerId() == cInfo.getChildServerId() &&
						curInfo.getCameraId() == cInfo.getCameraId()) {
					isInView = true;
					break;
				}
			}
		}
		
		return isInView;
	}

	/**
	 * Compares host address, host port, and username to list of servers to see if a duplicate is found
	 * (host address and username are not case-sensitive)
	 * @param hostAddress	host address to check
	 * @param hostPort	host port to check
	 * @param username	username to check
	 * @param serverType	selects the server or proxy server list
	 * @return	true if duplicate server exists
	 */
	public boolean containsServer(String hostAddress, String hostPort, String username, CVServerType serverType) {
		boolean containsServer = false;
		
		// The wildcard lets the proxy map's values, which are CVServer subclasses, share the same
		// loop.
		Collection<? extends CVServer> servers = 
			serverType == CVServerType.Server ? this.servers.values() : this.proxyServers.values();
			
		for (CVServer curServer : servers) {
			// The port is compared as exact text, so "80" and "080" count as different servers.
			if (curServer.getHostAddress().equalsIgnoreCase(hostAddress) 
					&& curServer.getHostPort().equals(hostPort)
					&& curServer.getUsername().equalsIgnoreCase(username)) {
				containsServer = true;
				break;
			}
		}
		
		return containsServer;
	}
	
	public String getAppVersion() {
		// This local variable shadows the static appVersion field, which this method does not set.
		String appVersion = "unknown";
		try {
			// Get Application version
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}
	
	/**
	 * setScanner must be called before connect, because onMediaScannerConnected uses the
	 * connection.
	 */
	class MediaClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection connection;
		private final String path;

		public MediaClient(String path) {
			this.path = path;
		}
		
		public void setScanner(MediaScannerConnection conn) {
			connection = conn;
		}

		@Override
		public void onMediaScannerConnected() {
			connection.scanFile(path, "image/jpeg");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// The connection is dropped only when the completed scan is for the requested file.
			if (path.equals(this.path)) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Takes a snapshot
	 * @param bm the Bitmap to save
	 * @param send boolean if the snapshot is to be sent externally (via Intent)
	 * @param share Intent to be populated with the Image data (null if send is passed as false)
	 * @return true if snapshot is saved, false otherwise
	 */
	public boolean takeSnapshot(final Bitmap bm, final boolean send, Intent share) {
		if (bm == null) {
			return false;
		}
		// Create file
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) { // external storage is available
			File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/"); // The directory
			path.mkdirs(); // Create directory if does not exist. if exists nothing happens
			Date now = new Date();
			// Locale.US keeps the digits ASCII on any device. Names resolve to the second, so two
			// snapshots in the same second share one name and the later one overwrites the
			// earlier.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.US);
			String filename = "Snapshot " + formatter.format(now) + ".jpg"; // Each image will have timestamp in its name 	
			File file = new File(path, filename); // The location & name of image file to be stored
			
			// Write bitmap to file
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
				System.out.println("Could not compress");
				try { os.close(); } catch (IOException e) { }
				return false;
			}
			try {
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			// Showing a Toast needs a thread with a Looper, normally the main thread.
			if (!send) { // If user doesnt want to send the photo just add it to the SDCard and exit.
				// Run the Media Scanner to save Image
				MediaClient client = new MediaClient(path.getAbsolutePath() + "/" + filename);
				MediaScannerConnection connection = new MediaScannerConnection(this, client);
				client.setScanner(connection);
				connection.connect();	
				Toast.makeText(this, "Snapshot saved to: "+ path.getAbsolutePath() + "/" + filename,
						Toast.LENGTH_LONG).show();
			} else { // Else if the user wants to send the photo then add photo to file location as well as populate the share Intent.
				// By this point the image is already written, so a null share Intent returns false
				// but leaves the file on disk.
				if (share == null) {
					return false;
				}
				
				// Run the Media Scanner to save Image
				MediaClient client = new MediaClient(path.getAbsolutePath() + "/" + filename);
				MediaScannerConnection connection = new MediaScannerConnection(this, client);
				client.setScanner(connection);
				connection.connect();
				Uri fileUri = Uri.fromFile(file);
				share.setData(fileUri);
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, fileUri);
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean isValidServer(long serverId, long childServerId) {
		CVServer server = getServer(serverId, childServerId);
		return server != null && server.isValid();
	}
	
	public CVServer getServer(long serverId) {
		// A child id of -1 means no child server, so a proxy id returns the proxy itself.
		return getServer(serverId, -1);
	}
	
	public CVServer getServer(long serverId, long childServerId) {
		CVServer server = null;
		if (this.isValid()) {
			server = this.servers.get(serverId);
			if (server == null) {
				CVProxyServer proxy = this.proxyServers.get(serverId);
				// If the proxy has no servers map, the proxy itself is returned even when a child
				// id was given.
				if (childServerId > -1 && proxy != null && proxy.servers != null) {
					server = proxy.servers.get(childServerId);
				} else {
					server = proxy;
				}
			}
		}
		
		return server;
	}
	
	/*
	 * Check to see if Demo server exists (host address, port and username)
	 */
	public boolean demoServerIsAdded() {
		boolean demoServerIsAdded = false;
		
		// When the demo resources are blank there is no demo server, and this reports false.
		CVServer demoServer = createDemoServer();
		if (demoServer != null) {
			demoServerIsAdded = this.containsServer(
					demoServer.getHostAddress(), 
					demoServer.getHostPort(), 
					demoServer.getUsername(), 
					demoServer.getServerType());
		}
		
		return demoServerIsAdded;
	}
	
	public CVServer createDemoServer() {
		CVServer demoServer = null; 
		
		String demoHostAddress = this.getResources().getString(R.string.demo_host_address);
		String demoHostPort = this.getResources().getString(R.string.demo_host_port);
		String demoUsername = this.getResources().getString(R.string.demo_username);
		String demoPassword = this.getResources().getString(R.string.demo_password);
		String demoUseSecure = this.getResources().getString(R.string.demo_secure);
		
		// Server demo values exist as static resources
		if (demoHostAddress.length() != 0 &&
			demoHostPort.length() != 0 &&
			demoUsername.length() != 0 &&
			demoUseSecure.length() != 0) {
			
			boolean useSecure = Boolean.parseBoolean(demoUseSecure);
			
			demoServer = new CVServer(demoHostAddress, demoHostPort, demoUsername, demoPassword, useSecure);
		}
		
		return demoServer;
	}
}

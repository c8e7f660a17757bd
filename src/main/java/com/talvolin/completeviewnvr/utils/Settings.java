/*
 * Wraps four private SharedPreferences files: server connection details and counts, layout slots,
 * camera stream options, and app flags. The server and proxy counts are read into fields at
 * construction, and their two setters update both the field and the file, so the index-based
 * getters check bounds against the cached counts. Construction also resets camera options that
 * were stored as integers. The first time no proxy count is found, it also rewrites old-format
 * layout slots into the current format. Each setter commits its change at once.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;

public class Settings {

	private static final String SERVER_SETTINGS_FILE = "cv_servers";
	private static final String LAYOUT_SETTINGS_FILE = "cv_layout";
	
	private final SharedPreferences serverSettings;
	private final SharedPreferences layoutSettings;
	private final SharedPreferences cameraSettings;
	private final SharedPreferences appSettings;
	
	private int numServers;
	private int numProxyServers;
	
	public Settings(Context context) {
		serverSettings = context.getSharedPreferences(SERVER_SETTINGS_FILE, Context.MODE_PRIVATE);
		layoutSettings = context.getSharedPreferences(LAYOUT_SETTINGS_FILE, Context.MODE_PRIVATE);
		cameraSettings = context.getSharedPreferences("cv_cameras", Context.MODE_PRIVATE);
		appSettings = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		
		numServers = serverSettings.getInt("numberServers", 0);
		// -1 marks a file that has never held a proxy count; the constructor later replaces it
		// with 0 and runs the layout migration.
		numProxyServers = serverSettings.getInt("numberProxyServers", -1);
		
		// If "frame_rate" or "quality" were stored as integers, reset the
		// "cv_cameras" preferences to string defaults.
		
		Map<String, ?> temp = cameraSettings.getAll();
		Object fRateObj = temp.get("frame_rate");
		Object qualObj = temp.get("quality");
		
		// SharedPreferences.getString throws ClassCastException when the stored value is an
		// Integer. So if either key holds one, the whole camera file is cleared, which drops
		// ptz_speed as well, and only the two string defaults are written back.
		if((fRateObj != null && fRateObj instanceof Integer) ||
		   (qualObj != null && qualObj instanceof Integer)) {			
			Editor editor = cameraSettings.edit();
			editor.clear();
			editor.putString("frame_rate", "2");
			editor.putString("quality", "10");
			editor.commit();
		}
		
		if (numProxyServers == -1) {
			// No proxy server count stored yet, so migrate the old layout
			// as the user expects to see their previous view.
			setNumProxyServers(0);
			// Runs after the count has been stored as 0, so later constructions see 0 and never
			// migrate a second time.
			migrateLayoutSettings();
		}
	}
	
	/*
	 * Converts the stored layout/camera settings of slots 0-15 from the old
	 * "a,b" format to the current ",-1,a,b" format. Empty slots are written
	 * as empty strings.
	 */
	private void migrateLayoutSettings() {
		Editor editor = layoutSettings.edit();
		
		for(int i = 0; i < 16; i++) {
			int[] cameraInfo = getOldCameraInfoAt(i);
			String val = "";
			if(cameraInfo != null) {
				// For example, an old slot "3,7" becomes ",-1,3,7". Slots that are empty or fail
				// to parse become empty strings, and all 16 are written in one commit.
				val = ",-1," + cameraInfo[0] + "," + cameraInfo[1];
			}
			editor.putString("" + i, val);
		}
		
		editor.commit();
	}
	
	public int getNumServers() {
		return numServers;
	}
	
	public void setNumServers(int numServers) {
		this.numServers = numServers;
		
		Editor editor = serverSettings.edit();
		editor.putInt("numberServers", numServers);
		editor.commit();
	}
	
	public int getNumProxyServers() {
		return numProxyServers;
	}
	
	public void setNumProxyServers(int numProxyServers) {
		this.numProxyServers = numProxyServers;
		
		Editor editor = serverSettings.edit();
		editor.putInt("numberProxyServers", numProxyServers);
		editor.commit();
	}
	
	public String getServerHostAddress(int serverIndex) {
		return getHostAddress(serverIndex, "server");
	}
	
	public String getProxyServerHostAddress(int proxyIndex) {
		return getHostAddress(proxyIndex, "proxy");
	}
	
	/**
	 * Reads the key "<type>_<index>_host_address", such as server_2_host_address, only when index
	 * is below the cached count for that type. Any type other than "server" is checked against the
	 * proxy count, and an index at or past the count returns "" without reading.
	 */
	public String getHostAddress(int index, String type) {
		String hostAddress = "";
		if(index < (type.equals("server") ? numServers : numProxyServers)) {
			hostAddress = serverSettings.getString(type +"_" + index +"_host_address", "");
		}
		return hostAddress;
	}
	
	public String getServerHostPort(int serverIndex) {
		return getHostPort(serverIndex, "server");
	}
	
	public String getProxyServerHostPort(int proxyIndex) {
		return getHostPort(proxyIndex, "proxy");
	}
	
	/**
	 * Same bounds rule and key scheme as getHostAddress, with the suffix _host_port.
	 */
	public String getHostPort(int index, String type) {
		String hostPort = "";
		if(index < (type.equals("server") ? numServers : numProxyServers)) {
			hostPort = serverSettings.getString(type +"_" + index +"_host_port", "");
		}
		return hostPort;
	}
	
	public String getServerUsername(int serverIndex) {
		return getUsername(serverIndex, "server");
	}
	
	public String getProxyServerUsername(int proxyIndex) {
		return getUsername(proxyIndex, "proxy");
	}
	
	/**
	 * Same bounds rule and key scheme as getHostAddress, with the suffix _username.
	 */
	public String getUsername(int index, String type) {
		String username = "";
		if(index < (type.equals("server") ? numServers : numProxyServers)) {
			username = serverSettings.getString(type +"_" + index +"_username", "");
		}
		return username;
	}
	
	public String getServerPassword(int serverIndex) {
		return getPassword(serverIndex, "server");
	}
	
	public String getProxyServerPassword(int proxyIndex) {
		return getPassword(proxyIndex, "proxy");
	}
	
	/**
	 * Same bounds rule and key scheme as getHostAddress, with the suffix _password.
	 */
	public String getPassword(int index, String type) {
		String password = "";
		if(index < (type.equals("server") ? numServers : numProxyServers)) {
			password = serverSettings.getString(type +"_" + index +"_password", "");
		}
		return password;
	}
	
	/**
	 * Removes the four keys of each index below the current counts in one commit, then stores both
	 * counts as 0. Keys at indexes at or past the counts are left in the file.
	 */
	public void deleteAllServers() {
		int numServers = getNumServers();
		int numProxyServers = getNumProxyServers();
		
		Editor editor = serverSettings.edit();
		for (int index = 0; index < numServers; index++) {
			String type = "server";
			editor.remove(type +"_" + index +"_host_address");
			editor.remove(type +"_" + index +"_host_port");
			editor.remove(type +"_" + index +"_username");
			editor.remove(type +"_" + index +"_password");
		}
		for (int index = 0; index < numProxyServers; index++) {
			String type = "proxy";
			editor.remove(type +"_" + index +"_host_address");
			editor.remove(type +"_" + index +"_host_port");
			editor.remove(type +"_" + index +"_username");
			editor.remove(type +"_" + index +"_password");
		}
		editor.commit();
		
		setNumServers(0);
		setNumProxyServers(0);
	}
	
	// Can return null.
	public CameraInfo getCameraInfoAt(int index) {
		CameraInfo info = null;
		
		String settings = layoutSettings.getString(""+index, "");
		if(!settings.equals("")) {
			// Current values start with an empty field: ",-1,3,7" splits into "", "-1", "3", "7".
			// Fields 1 to 3 then follow the leading -1 argument, giving -1, 3 and 7.
			String vals[] = settings.split(",");
			info = new CameraInfo(-1, Integer.parseInt(vals[1]), 
					Integer.parseInt(vals[2]), Integer.parseInt(vals[3]), null, null);
		}
		
		return info;
	}
	
	// Can return null
	public int[] getOldCameraInfoAt(int index) {
		int cameraInfo[] = new int[2];
		
		String settings = layoutSettings.getString(""+index, "");
		if(settings.equals("")) {
			cameraInfo = null;
		} else {
			// The old format is "a,b", so "3,7" gives {3, 7}. A current-format value starts with a
			// comma, so the first substring is empty, parsing throws, and null is returned.
			int commaPos = settings.indexOf(",");
			try {
				cameraInfo[0] = Integer.parseInt(settings.substring(0, commaPos));
				cameraInfo[1] = Integer.parseInt(settings.substring(commaPos + 1));
			} catch(NumberFormatException nfe) {
				cameraInfo = null;
			}
		}
		
		return cameraInfo;
	}
	
	public int getNumCols() {
		return layoutSettings.getInt("cols", 2);
	}
	
	public int getNumRows() {
		return layoutSettings.getInt("rows", 2);
	}
	
	public int getPTZSpeed() {
		// Stored as text and parsed on every read, with 100 used when the key is absent.
		return Integer.parseInt(cameraSettings.getString("ptz_speed", "100"));
	}
	
	public void setPTZSpeed(int speed) {
		Editor editor = cameraSettings.edit();
		editor.putString("ptz_speed", "" + speed);
		editor.commit();
	}	
	
	public int getCameraFrameRate() {
		return Integer.parseInt(cameraSettings.getString("frame_rate", "2"));
	}
	
	public void setCameraFrameRate(int fps) {
		Editor editor = cameraSettings.edit();
		editor.putString("frame_rate", "" + fps);
		editor.commit();
	}
	
	public int getCameraQuality() {
		return Integer.parseInt(cameraSettings.getString("quality", "10"));
	}
	
	public void setCameraQuality(int quality) {
		Editor editor = cameraSettings.edit();
		editor.putString("quality", "" + quality);
		editor.commit();
	}
	
	public long getCurrentLayoutId() {
		return layoutSettings.getLong("currentLayoutId", 0);
	}
	
	public void setCurrentLayoutId(long layoutId) {
		Editor editor = layoutSettings.edit();
		editor.putLong("currentLayoutId", layoutId);
		editor.commit();
	}

	public int getLastRunAppVersion() {
		return appSettings.getInt("lastRunAppVersion", 7);
	}

	public void setLastRunAppVersion(int version) {
		Editor editor = appSettings.edit();
		editor.putInt("lastRunAppVersion", version);
		editor.commit();
	}

	public boolean getShowDeveloperOptions() {
		return appSettings.getBoolean("showDeveloperOptions", false);
	}

	public void setShowDeveloperOptions(boolean showDevOptions) {
		Editor editor = appSettings.edit();
		editor.putBoolean("showDeveloperOptions", showDevOptions);
		editor.commit();
	}

	public void setFirstRunFlag() {
		Editor editor = appSettings.edit();
		editor.putBoolean("firstRunFlag", true);
		editor.commit();
	}

	public boolean getFirstRunFlag() {
		return appSettings.getBoolean("firstRunFlag", false);
	}

	/**
	 * True only when both counts are 0, the layout id is 0, and the camera options equal the
	 * getter defaults of 2, 10 and 100. All 16 layout slots must also be empty; the loop stops at
	 * the first filled slot.
	 */
	public boolean allSettingsAreDefaults() {
		boolean defaultSettings = true;
		defaultSettings = defaultSettings && 
				          (getNumServers() == 0) && 
				          (getNumProxyServers() == 0) &&
				          (getCurrentLayoutId() == 0) &&
				          (getCameraFrameRate() == 2) &&
				          (getCameraQuality() == 10) &&
				          (getPTZSpeed() == 100);
		for(int i = 0; i < 16 && defaultSettings; i++) {
			defaultSettings = defaultSettings && (getCameraInfoAt(i) == null);
		}
		return defaultSettings;
	}
}

/*
 * Stores custom camera-grid layouts in the shared SQLite database held by TouchViewMobile.db,
 * using the layouts table for each grid and the layoutinfo table for its filled cells. Reads run a
 * layouts query and, when asked, a second layoutinfo query whose rows are placed into a 16-slot
 * cameraPositions array by cellindex. Writes first write the layout row, then rewrite its cells
 * through addCameraInfo. createAutoLayouts builds eligible camera lists from a server or proxy,
 * splits them into grids of at most maxRows by maxCols cells, and saves each through addLayout.
 */
package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.LayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomLayoutDataSource {
	/**
	 * Created lazily by getInstance; every later call returns this same object.
	 */
	private static CustomLayoutDataSource instance;

	/**
	 * Column order matters: cursorToCustomLayout reads these by position 0 to 4.
	 */
	private final String[] layoutColumns = {"layoutid", "name", "numRows", "numCols", "displayindex"};
	/**
	 * Positions 0 to 2 feed cursorToCameraInfo, and callers read cellindex themselves at position
	 * 3.
	 */
	private final String[] layoutInfoColumns = {"serverid", "childserverid", "cameraid", "cellindex"};

	// --------------------------------------------------------------
	// Singleton pattern
	// --------------------------------------------------------------
	private CustomLayoutDataSource() {
	}

	public static CustomLayoutDataSource getInstance() {
		if(instance == null)
			instance = new CustomLayoutDataSource();

		return instance;
	}

	// --------------------------------------------------------------
	// Cursor conversion methods
	// --------------------------------------------------------------
	private static CustomLayout cursorToCustomLayout(Cursor c) {
		long layoutId = c.getLong(0);
		String name = c.getString(1);
		int numRows = c.getInt(2);
		int numCols = c.getInt(3);
		int index = c.getInt(4);

		CustomLayout layout = new CustomLayout(name, numRows, numCols);
		layout.setLayoutId(layoutId);
		layout.setIndex(index);

		return layout;
	}

	private static CameraInfo cursorToCameraInfo(Cursor c) {
		long serverId = c.getLong(0);
		long childServerId = c.getLong(1);
		int cameraId = c.getInt(2);

		CameraInfo info = new CameraInfo(-1, serverId, childServerId, cameraId, null, null);

		return info;
	}

	// --------------------------------------------------------------
	// Layout CRUD methods
	// --------------------------------------------------------------
	public CustomLayout addLayout(CustomLayout layout) {
		ContentValues values = new ContentValues();
		values.put("name", layout.getName());
		values.put("numRows", layout.getNumRows());
		values.put("numCols", layout.getNumCols());

		// An index of -1 or below means none was given, so the layout is placed after the current
		// highest displayindex and the object is updated to match.
		if(layout.getIndex() > -1)
			values.put("displayindex", layout.getIndex());
		else {
			int nextIndex = getNextLayoutIndex();

			values.put("displayindex", nextIndex);
			layout.setIndex(nextIndex);
		}

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long layoutId = TouchViewMobile.db.insert("layouts", null, values);

		// If insertion failed, return null.
		if(layoutId == -1) {
			layout = null;
		}
		else {
			layout.setLayoutId(layoutId);

			if(layout.cameraPositions != null && layout.cameraPositions.length > 0) {
				// Clears any cells already keyed to this id, then writes each non-null slot with
				// its array position as cellindex, so empty slots leave no row.
				String[] whereArgs = {"" + layout.getLayoutId()};
				TouchViewMobile.db.delete("layoutinfo", "layout=?", whereArgs);

				for(int i = 0; i < layout.cameraPositions.length; ++i) {
					CameraInfo info = layout.cameraPositions[i];

					if(info != null)
						addCameraInfo(info, layout.getLayoutId(), i);
				}
			}
			else {
				// A layout saved without cells still gets an empty 16-slot array, which later code
				// can index into.
				layout.cameraPositions = new CameraInfo[16];
			}
		}

		return layout;
	}

	public CustomLayout getLayoutByLayoutId(long layoutId, boolean includeCameraPositions) {
		String whereClause = "layoutid=?";
		String[] whereArgs = {"" + layoutId};

		return getLayout(	includeCameraPositions,
							whereClause,
							whereArgs,
							null);
	}

	/**
	 * Finds the neighbour of layoutIndex in display order: for indexes 0, 2 and 5 with layoutIndex
	 * 2, the next direction returns 5 and any other direction returns 0. The limit of one row in
	 * getLayout keeps only the nearest, and the result is null when none lies in that direction.
	 */
	public CustomLayout getNextLayout(LayoutDirection direction, int layoutIndex) {
		String comparisonOp = "<";
		String orderBy = "displayindex";

		if(direction == LayoutDirection.LayoutDirectionNextLayout) {
			comparisonOp = ">";
			orderBy += " ASC";
		}
		else {
			orderBy += " DESC";
		}

		String whereClause = "displayindex" + comparisonOp + "?";
		String[] whereArgs = {"" + layoutIndex};

		return getLayout(	true,
							whereClause,
							whereArgs,
							orderBy);
	}

	/**
	 * sortById orders by layoutid; otherwise layouts come back in display order. Each layout gets
	 * its own layoutinfo query when cells are requested.
	 */
	public ArrayList<CustomLayout> getAllLayouts(boolean includeCameraPositions, boolean sortById) {
		ArrayList<CustomLayout> layouts = new ArrayList<CustomLayout>();
		Cursor c = TouchViewMobile.db.query("layouts", layoutColumns, null, null, null, null,
								(sortById ? "layoutid" : "displayindex ASC"));

		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			CustomLayout layout = cursorToCustomLayout(c);

			if(includeCameraPositions) {
				layout.cameraPositions = new CameraInfo[16];

				String whereClause = "layout=?";
				String[] whereArgs = {"" + layout.getLayoutId()};
				Cursor c2 = TouchViewMobile.db.query("layoutinfo", layoutInfoColumns, whereClause, whereArgs, null, null, null);

				for(c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
					CameraInfo info = cursorToCameraInfo(c2);

					int index = c2.getInt(3);
					// Slots with no stored row stay null, so an empty cell reads as null.
					layout.cameraPositions[index] = info;
				}

				c2.close();
			}

			layouts.add(layout);
		}

		c.close();

		return layouts;
	}

	/**
	 * Updates the row matched by layoutid. Cells are replaced only when the array is non-empty; a
	 * null or empty array leaves the stored cells as they were.
	 */
	public void saveLayout(CustomLayout layout) {
		ContentValues values = new ContentValues();
		values.put("name", layout.getName());
		values.put("numRows", layout.getNumRows());
		values.put("numCols", layout.getNumCols());
		values.put("displayindex", layout.getIndex());

		String[] whereArgs = {"" + layout.getLayoutId()};
		TouchViewMobile.db.update("layouts", values, "layoutid=?", whereArgs);

		if(layout.cameraPositions != null && layout.cameraPositions.length > 0) {
			TouchViewMobile.db.delete("layoutinfo", "layout=?", whereArgs);

			for(int i = 0; i < layout.cameraPositions.length; ++i) {
				CameraInfo info = layout.cameraPositions[i];

				if(info != null)
					addCameraInfo(info, layout.getLayoutId(), i);
			}
		}
	}

	public void deleteLayoutByLayoutId(long layoutId) {
		String[] whereArgs = {"" + layoutId};

		// First, empty the layoutinfo table of anything associated with the layout.
		TouchViewMobile.db.delete("layoutinfo", "layout=?", whereArgs);

		// Next, remove the layout itself from the layouts table.
		TouchViewMobile.db.delete("layouts", "layoutid=?", whereArgs);
	}

	/**
	 * A COUNT(*) query always yields one row, so moveToFirst succeeds even on an empty table.
	 */
	public int getNumberOfLayouts() {
		int numLayouts = 0;
		String[] cols = {"COUNT(*)"};
		Cursor c = TouchViewMobile.db.query("layouts", cols, null, null, null, null, null);

		if(c.moveToFirst())
			numLayouts = c.getInt(0);

		c.close();
		return numLayouts;
	}

	/**
	 * Returns the highest stored displayindex plus one, or 0 when moveToFirst finds no row.
	 */
	public int getNextLayoutIndex() {
		int nextIndex = 0;
		String[] cols = {"MAX(displayindex) + 1"};
		Cursor c = TouchViewMobile.db.query("layouts", cols, null, null, null, null, null);

		if(c.moveToFirst())
			nextIndex = c.getInt(0);

		c.close();
		return nextIndex;
	}

	/**
	 * Removes matching cells from every layout but keeps the layouts themselves. Cells of a
	 * proxy's child servers are stored with the proxy's id as serverid, so passing a proxy id also
	 * clears those.
	 */
	public void removeAllCameraCellsWithServer(long serverId) {
		String whereClause = "serverid=?";
		String[] whereArgs = {"" + serverId};

		TouchViewMobile.db.delete("layoutinfo",	//table
									whereClause,//where
									whereArgs);	//whereArgs
	}

	/*
	 * Return a Map of <serverId, list of childServerIds>
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Long, List<Long>> getDistinctProxyServersInLayout(long layoutId) {
		// Groups child ids under their proxy id: pairs (3,7), (3,9) and (4,2) become {3: [7, 9],
		// 4: [2]}.
		List<Pair<Long, Long>> results = getDistinctServersInLayout(layoutId, CVServerType.Proxy);
		Map<Long, List<Long>> proxyServers = new HashMap<Long, List<Long>>();

		for(Pair<Long, Long> serverIds : results) {
			long serverId = serverIds.first;
			long childServerId = serverIds.second;

			if(!proxyServers.containsKey(serverId)) {
				proxyServers.put(serverId, new ArrayList<Long>());
			}

			List<Long> childServerIds = proxyServers.get(serverId);
			childServerIds.add(childServerId);
		}

		return proxyServers;
	}

	public List<Long> getDistinctServersInLayout(long layoutId) {
		// Only the first id of each pair is kept, since direct servers are stored with
		// childserverid -1.
		List<Pair<Long, Long>> results = getDistinctServersInLayout(layoutId, CVServerType.Server);
		List<Long> servers = new ArrayList<Long>();

		for(Pair<Long, Long> serverIds : results) {
			servers.add(serverIds.first);
		}

		return servers;
	}

	/**
	 * Returns the first layout made for the last camera group that produced any layouts, or null
	 * when none was made.
	 */
	public CustomLayout createAutoLayouts(CVServer server, int maxRows, int maxCols) {
		CustomLayout firstLayout = null;
		ArrayList<ArrayList<CameraInfo>> servers = new ArrayList<ArrayList<CameraInfo>>();
		boolean displayServerDetails = false;
		CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();

		if(server.getServerType() == CVServerType.Server) {
			Map<Integer, Camera> camerasDict = server.getCameras();
			ArrayList<Camera> cameras =
				(camerasDict == null) ? new ArrayList<Camera>() :
					new ArrayList<Camera>(server.getCameras().values());

			// A direct server gives a single group of its eligible cameras.
			servers.add(getCamerasEligibleForLayout(cameras));
		}
		else {
			CVProxyServer proxy = (CVProxyServer) server;
			displayServerDetails = proxy.getUser().displayServerDetails();

			// With server details shown, each child server becomes its own group and gets its own
			// run of layouts; otherwise all of the proxy's cameras form one group.
			if(displayServerDetails) {
				for(CVServer s : proxy.servers.values()) {
					Map<Integer, Camera> camerasDict = s.getCameras();
					ArrayList<Camera> cameras =
						(camerasDict == null) ? new ArrayList<Camera>() :
							new ArrayList<Camera>(s.getCameras().values());

					servers.add(getCamerasEligibleForLayout(cameras));
				}
			}
			else {
				Map<Integer, Camera> camerasDict = proxy.getCameras();
				ArrayList<Camera> cameras =
					(camerasDict == null) ? new ArrayList<Camera>() :
						new ArrayList<Camera>(proxy.getCameras().values());

				servers.add(getCamerasEligibleForLayout(cameras));
			}
		}

		for(ArrayList<CameraInfo> cameraInfo : servers) {
			String serverName = server.getDisplayName();

			int numCameras = cameraInfo.size();

			if(numCameras == 0)
				continue;

			int numCamerasPerLayout = maxRows * maxCols;

			if(numCamerasPerLayout <= 0)
				continue;

			// Example: 10 cameras with maxRows 2 and maxCols 3 give 6 cells per layout, so ceil(10
			// / 6) = 2 layouts, holding 6 and then 4 cameras.
			int numLayouts = (int) Math.ceil((double)numCameras / (double)numCamerasPerLayout);
			int cameraIndex = 0;

			if(displayServerDetails) {
				CVProxyServer proxy = (CVProxyServer) server;
				CameraInfo info = cameraInfo.get(0);
				// Every camera in this group belongs to the same child server, so the first
				// camera's childServerId names the group.
				CVServer childServer = proxy.servers.get(info.getChildServerId());
				serverName = childServer.getDisplayName();
			}

			for(int layoutNum = 0; layoutNum < numLayouts; ++layoutNum) {
				CameraInfo[] cameraPositions = new CameraInfo[16];
				int camerasInLayout = 0;

				// Cells fill in order up to the smaller of 16 and rows times cols, stopping early
				// once the group's cameras run out.
				for(int i = 0; i < 16; ++i) {
					if(i >= numCamerasPerLayout)
						continue;
					if(cameraIndex >= numCameras)
						continue;

					cameraPositions[i] = cameraInfo.get(cameraIndex);
					++cameraIndex;
					++camerasInLayout;
				}

				int finalRowsCount = maxRows;
				int finalColsCount = maxCols;

				// If there are fewer cameras in the layout than the maximum allowed, calculate
				// the layout size as close as possible to the number of cameras available.
				if(camerasInLayout < numCamerasPerLayout) {
					Pair<Integer, Integer> layoutSize = CustomLayout.getMinimumSize(camerasInLayout);
					finalRowsCount = layoutSize.first;
					finalColsCount = layoutSize.second;
				}

				// Names run from 1 within each group, such as "Lobby - 1" and then "Lobby - 2".
				String layoutName = "" + serverName + " - " + (layoutNum + 1);
				CustomLayout layout = new CustomLayout(layoutName, finalRowsCount, finalColsCount);
				layout.cameraPositions = cameraPositions;

				// addLayout assigns the next displayindex and the new layoutid to this same
				// object.
				layoutDataSource.addLayout(layout);

				if(layoutNum == 0) {
					firstLayout = layout;
				}
			}
		}

		return firstLayout;
	}

	// --------------------------------------------------------------
	// Private Helper methods
	// --------------------------------------------------------------
	private List<Pair<Long, Long>> getDistinctServersInLayout(long layoutId, CVServerType type) {
		List<Pair<Long, Long>> results = new ArrayList<Pair<Long, Long>>();
		String whereClause = "layout=? AND childserverid";
		String[] whereArgs = {"" + layoutId, "-1"};
		String[] cols = {"serverid", "childserverid"};

		if(type == CVServerType.Server)
			whereClause += "=?";
		else
			whereClause += ">?";

		Cursor c = TouchViewMobile.db.query(true, "layoutinfo",	//table
								cols,		//columns
								whereClause,//where
								whereArgs,	//whereArgs
								null,		//groupBy
								null,		//having
								"serverid",	//orderBy
								null);		//limit

		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			long serverId = c.getLong(0);
			long childServerId = c.getLong(1);
			Pair<Long, Long> idPair = new Pair<Long, Long>(serverId, childServerId);

			results.add(idPair);
		}

		c.close();

		return results;

	}

	private CustomLayout getLayout(	boolean includeCameraPositions,
									String whereClause,
									String[] whereArgs,
									String orderBy) {
		CustomLayout layout = null;
		// The "1" limit keeps only the first row in the given order.
		Cursor c = TouchViewMobile.db.query("layouts", layoutColumns, whereClause, whereArgs, null, null, orderBy, "1");

		if(c.moveToFirst()) {
			layout = cursorToCustomLayout(c);
			// The layouts cursor is closed before the second query opens, and on the no-match path
			// below too.
			c.close();

			if(includeCameraPositions) {
				layout.cameraPositions = new CameraInfo[16];

				whereClause = "layout=?";
				whereArgs = new String[1];
				whereArgs[0] = "" + layout.getLayoutId();

				Cursor c2 = TouchViewMobile.db.query("layoutinfo", layoutInfoColumns, whereClause, whereArgs, null, null, null);
				for(c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
					CameraInfo info = cursorToCameraInfo(c2);
					int index = c2.getInt(3);

					layout.cameraPositions[index] = info;
				}

				c2.close();
			}
		}
		else {
			c.close();
		}

		return layout;
	}

	private void addCameraInfo(CameraInfo info, long layoutId, int index) {
		ContentValues values = new ContentValues();
		values.put("layout", layoutId);
		values.put("serverid", info.getServerId());
		values.put("childserverid", info.getChildServerId());
		values.put("cameraid", info.getCameraId());
		values.put("cellindex", index);

		TouchViewMobile.db.insert("layoutinfo", null, values);
	}

	private ArrayList<CameraInfo> getCamerasEligibleForLayout(ArrayList<Camera> cameras) {
		ArrayList<CameraInfo> eligibleCameras = new ArrayList<CameraInfo>();

		for(Camera camera : cameras) {
			// Only online cameras with live permission and without Quick Track permission can be added to a layout.
			if(	camera!= null &&
				camera.getState().equals("online") &&
				camera.hasPermissionLive() &&
				!camera.hasPermissionQuicktrack()) {

				// -1 marks a camera on a direct server. A camera whose server has a parent is
				// stored as parent id plus child id, which getDistinctServersInLayout relies on to
				// split the two kinds.
				long childServerId = -1L;
				long serverId;

				if(camera.getServer().getParent() == null) {
					serverId = camera.getServer().getServerId();
				}
				else {
					serverId = camera.getServer().getParent().getServerId();
					childServerId = camera.getServer().getServerId();
				}

				CameraInfo info = new CameraInfo(	-1,
													serverId,
													childServerId,
													camera.getId(),
													"",
													"");

				eligibleCameras.add(info);
			}
		}

		return eligibleCameras;
	}
}

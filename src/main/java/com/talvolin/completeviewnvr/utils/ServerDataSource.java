/*
 * Stores plain servers and proxy servers in the app-wide SQLite database through one lazily
 * created shared instance. Each record is a row in the servers table, and a type column tells
 * plain servers from proxies. Address, port, username and password are kept as Base64 text of AES
 * ciphertext, made with a constant key and an IV built from the device id. A proxy's child servers
 * have no rows in servers: childserverinfo holds only their friendly names, keyed by proxy id and
 * child id, and loading rebuilds the children from the proxy's own connection details. Reads turn
 * cursor rows into objects through the two cursorTo helpers, which depend on the column order of
 * serverColumns.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.talvolin.completeviewnvr.enums.CVServerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerDataSource {

	private static ServerDataSource instance = null;

	/**
	 * This order fixes the cursor indexes read by cursorToServer and cursorToProxyServer: 0 id, 1
	 * to 4 encrypted address, port, username and password, 5 type, 6 friendly name, 7
	 * display-details flag, 8 secure flag; reordering it breaks both helpers.
	 */
	private final String serverColumns[] = { "serverid", "address",
			"port", "username", "password", "type", "friendlyname",
			"displayserverdetails", "secure" };

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ServerDataSource getInstance() {
		if(instance == null) {
			instance = new ServerDataSource();
		}
		return instance;
	}

	/**
	 * Builds a plain server from the current row with no parent, ignoring the display-details
	 * column. Secure is true only when the stored integer is exactly 1, and encrypted fields that
	 * fail to decode come back as empty strings.
	 */
	private static CVServer cursorToServer(Cursor cursor) {
		long serverId = cursor.getLong(0);
		String hostAddress = getDecryptedStringFromBlob(cursor.getBlob(1));
		String port = getDecryptedStringFromBlob(cursor.getBlob(2));
		String username = getDecryptedStringFromBlob(cursor.getBlob(3));
		String password = getDecryptedStringFromBlob(cursor.getBlob(4));
		String friendlyName = cursor.getString(6);
		int secure = cursor.getInt(8);
		CVServer server = new CVServer(hostAddress, port, username,
				password, secure == 1, null, serverId);
		server.setName(friendlyName);
		return server;
	}

	private static CVProxyServer cursorToProxyServer(Cursor cursor) {
		long serverId = cursor.getLong(0);
		String hostAddress = getDecryptedStringFromBlob(cursor.getBlob(1));
		String port = getDecryptedStringFromBlob(cursor.getBlob(2));
		String username = getDecryptedStringFromBlob(cursor.getBlob(3));
		String password = getDecryptedStringFromBlob(cursor.getBlob(4));
		String friendlyName = cursor.getString(6);
		int secure = cursor.getInt(8);
		CVProxyServer server = new CVProxyServer(hostAddress, port, username,
				password, secure == 1, serverId);
		server.setName(friendlyName);
		// A NULL flag, as written for plain-server rows, leaves the proxy's cached value as the
		// constructor set it.
		if(!cursor.isNull(7)) {
			int val = cursor.getInt(7);
			server.setDisplayServerDetailsCache(val == 1);
		}
		return server;
	}

	// Private constructor so it can't be instantiated outside
	// this class (Singleton).
	private ServerDataSource() {

	}

	/**
	 * Encodes the string as UTF-8, encrypts it with the shared key and the device-derived IV, then
	 * Base64-encodes it without line breaks so getDecryptedStringFromBlob can reverse it. Any
	 * exception, including one from a null input, is printed and the method returns null.
	 */
	private static byte[] getEncryptedBlobFromString(String data) {
		byte[] base64Bytes = null;
		try {
			byte[] dataBytes = data.getBytes("UTF8");
			base64Bytes = Base64.encode(
					AESHelper.encrypt(dataBytes, AESHelper.AES_KEY, 
							AESHelper.generateIv(TouchViewMobile.deviceId)),
							Base64.NO_WRAP);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return base64Bytes;
	}

	/**
	 * Reverses getEncryptedBlobFromString. A null blob, or any decode, decrypt or charset failure,
	 * gives an empty string instead of an exception, so a damaged column reads as blank.
	 */
	private static String getDecryptedStringFromBlob(byte[] blob) {
		String decrypted = "";
		if(blob != null) {
			try {
				byte[] encBytes = Base64.decode(blob, Base64.NO_WRAP);
				byte[] plainBytes = AESHelper.decrypt(encBytes, AESHelper.AES_KEY, 
						AESHelper.generateIv(TouchViewMobile.deviceId));
				decrypted = new String(plainBytes, "UTF8");
			}
			catch(Exception e) {}
		}
		return decrypted;
	}

	/**
	 * Builds len question marks separated by commas for an SQL IN list. For example, 3 gives
	 * "?,?,?" and the buffer capacity is 5; the only caller passes counts above one.
	 */
	private static String makePlaceholders(int len) {
	    StringBuilder sb = new StringBuilder(len * 2 - 1);
	    sb.append("?");
	    for (int i = 1; i < len; i++) {
	        sb.append(",?");
	    }
	    return sb.toString();
	}

	/**
	 * Inserts a new row and returns the same object with its new id set, or null when the insert
	 * returns -1. For a proxy, the display-details flag is first refreshed from its user when one
	 * is attached. After a successful insert, each child's friendly name is written under the new
	 * id.
	 */
	public CVServer addServer(CVServer server, CVServerType type) {
		ContentValues values = new ContentValues();
		values.put("address", getEncryptedBlobFromString(server.getHostAddress()));
		values.put("port", getEncryptedBlobFromString(server.getHostPort()));
		values.put("username", getEncryptedBlobFromString(server.getUsername()));
		values.put("password", getEncryptedBlobFromString(server.getPassword()));
		values.put("type", type.getValue());
		values.put("friendlyname", server.getName());
		values.put("secure", server.getSecure());
		if(type == CVServerType.Proxy) {
			CVProxyServer proxy = (CVProxyServer) server;
			if(proxy.getUser() != null) {
				proxy.setDisplayServerDetailsCache(proxy.getUser().displayServerDetails());
			}
			values.put("displayserverdetails", proxy.getDisplayServerDetailsCache() ? 1 : 0);
		}
		long serverId = TouchViewMobile.db.insert("servers", null, values);
		if(serverId == -1) {
			server = null;
		} else {
			server.setServerId(serverId);
		}
		if(server != null && type == CVServerType.Proxy) {
			CVProxyServer proxy = (CVProxyServer) server;
			// Runs only after a successful insert, so the child rows are keyed by the real proxy
			// id.
			for(CVServer childServer : proxy.servers.values()) {
				saveChildServerFriendlyName(serverId, childServer.getServerId(), childServer.getName());
			}
		}
		return server;
	}

	/**
	 * Loads every plain server into a map keyed by id, walking the rows in ascending id order; an
	 * empty table gives an empty map.
	 */
	public Map<Long, CVServer> getAllServers() {
		Map<Long, CVServer> servers = new HashMap<Long, CVServer>();
		String selection = "type=?";
		String selectionArgs[] = { "" + CVServerType.Server.getValue() };
		Cursor serversCursor = TouchViewMobile.db.query("servers", serverColumns, 
				selection, selectionArgs, null, null, "serverid ASC");
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
		// is skipped.
		serversCursor.moveToFirst();
		while (!serversCursor.isAfterLast()) {
			CVServer server = cursorToServer(serversCursor);
			servers.put(server.getServerId(), server);
			serversCursor.moveToNext();
		}
		serversCursor.close();
		return servers;
	}

	/**
	 * For each proxy row, runs a second query on childserverinfo and rebuilds that proxy's
	 * children before putting the proxy in the map.
	 */
	public Map<Long, CVProxyServer> getAllProxyServers() {
		Map<Long, CVProxyServer> servers = new HashMap<Long, CVProxyServer>();
		String selection = "type=?";
		String selectionArgs[] = { "" + CVServerType.Proxy.getValue() };
		Cursor serversCursor = TouchViewMobile.db.query("servers", serverColumns, 
				selection, selectionArgs, null, null, "serverid ASC");
		serversCursor.moveToFirst();
		while (!serversCursor.isAfterLast()) {
			CVProxyServer server = cursorToProxyServer(serversCursor);
			// Now read the child servers for this proxy server.
			selection = "serverid=?";
			String childSelectionArgs[] = { "" + server.getServerId() };
			String columns[] = { "childserverid", "friendlyname" };
			Cursor childServersCursor = TouchViewMobile.db.query("childserverinfo", columns, selection, 
					childSelectionArgs, null, null, null);
			childServersCursor.moveToFirst();
			while(!childServersCursor.isAfterLast()) {
				long childServerId = childServersCursor.getLong(0);
				String friendlyName = childServersCursor.getString(1);
				// Each child takes the proxy's address, port, credentials and secure flag, and its
				// parent is set to the proxy; only the id and friendly name come from the child
				// row.
				CVServer childServer = new CVServer(server.getHostAddress(), server.getHostPort(), 
						server.getUsername(), server.getPassword(), server.getSecure(), server, childServerId);
				childServer.setName(friendlyName);
				server.servers.put(childServerId, childServer);
				childServersCursor.moveToNext();
			}
			childServersCursor.close();
			servers.put(server.getServerId(), server);
			serversCursor.moveToNext();
		}
		serversCursor.close();
		return servers;
	}

	/**
	 * Rewrites the credentials, name and secure flag of the row whose id matches the server's.
	 * Type and the display-details flag keep their stored values, and an unknown id updates
	 * nothing.
	 */
	public void saveServer(CVServer server) {
		ContentValues values = new ContentValues();
		values.put("address", getEncryptedBlobFromString(server.getHostAddress()));
		values.put("port", getEncryptedBlobFromString(server.getHostPort()));
		values.put("username", getEncryptedBlobFromString(server.getUsername()));
		values.put("password", getEncryptedBlobFromString(server.getPassword()));
		values.put("friendlyname", server.getName());
		values.put("secure", server.getSecure());
		String whereArgs[] = { "" + server.getServerId() };
		TouchViewMobile.db.update("servers", values, "serverid=?", whereArgs);
	}

	/**
	 * Removes the server row and any child-name rows under that id; for a plain server id the
	 * second delete simply matches no rows.
	 */
	public void deleteServerByServerId(long serverId) {
		String whereArgs[] = { "" + serverId };
		TouchViewMobile.db.delete("servers", "serverid=?", whereArgs);
		TouchViewMobile.db.delete("childserverinfo", "serverid=?", whereArgs);
	}

	/**
	 * Counts rows of every type; returns 0 if the query gives no row.
	 */
	public int getTotalNumberOfServers() {
		int numServers = 0;
		String columns[] = { "COUNT(*)" };
		Cursor cursor = TouchViewMobile.db.query("servers", columns, null, 
				null, null, null, null);
		if(cursor.moveToFirst()) {
			numServers = cursor.getInt(0);
		}
		cursor.close();
		return numServers;
	}

	public int getNumberOfServers(CVServerType type) {
		int numServers = 0;
		String columns[] = { "COUNT(*)" };
		String selection = "type=?";
		String selectionArgs[] = { "" + type.getValue() };
		Cursor cursor = TouchViewMobile.db.query("servers", columns, selection, 
				selectionArgs, null, null, null);
		if(cursor.moveToFirst()) {
			numServers = cursor.getInt(0);
		}
		cursor.close();
		return numServers;
	}

	/**
	 * Deletes the cached child names of one proxy, except those whose ids are in childServerIds.
	 * One id uses !=, and more ids use NOT IN; for example, proxy 7 with ids {4, 9} gives
	 * "serverid=? AND childserverid NOT IN (?,?)" with args "7", "4", "9". An empty array keeps
	 * only the serverid condition, so every child name of that proxy is deleted.
	 */
	public void pruneChildServerFriendlyNamesFromCache(long serverId, long childServerIds[]) {
		String whereClause = "serverid=?";
		int numChildServers = childServerIds.length;
		if(numChildServers == 1) {
			whereClause = whereClause + " AND childserverid !=?";
		} else if(numChildServers > 1) {
			String inStr = ServerDataSource.makePlaceholders(numChildServers);
			whereClause = whereClause + " AND childserverid NOT IN (" + inStr + ")";
		}
		String whereArgs[] = new String[numChildServers + 1];
		whereArgs[0] = "" + serverId;
		for(int i = 0; i < numChildServers; i++) {
			whereArgs[i + 1] = "" + childServerIds[i];
		}
		TouchViewMobile.db.delete("childserverinfo", whereClause, whereArgs);
	}

	public void saveServerFriendlyName(long serverId, String friendlyName) {
		String whereClause = "serverid=?";
		String whereArgs[] = { "" + serverId };
		ContentValues values = new ContentValues();
		values.put("friendlyname", friendlyName);
		TouchViewMobile.db.update("servers", values, whereClause, whereArgs);
	}

	/**
	 * Tries an update first. When no row matched, the same values gain both key columns and are
	 * inserted, so the call acts as an upsert on (serverid, childserverid).
	 */
	public void saveChildServerFriendlyName(long serverId, long childServerId, String friendlyName) {
		String whereClause = "serverid=? AND childserverid=?";
		String whereArgs[] = { "" + serverId, "" + childServerId };
		ContentValues values = new ContentValues();
		values.put("friendlyname", friendlyName);
		int numrowsAffected = TouchViewMobile.db.update("childserverinfo", values, whereClause, whereArgs);
		if(numrowsAffected == 0) {
			values.put("serverid", serverId);
			values.put("childserverid", childServerId);
			TouchViewMobile.db.insert("childserverinfo", null, values);
		}
	}

	public void saveDisplayServerDetails(long serverId, boolean displayServerDetails) {
		String whereClause = "serverid=?";
		String whereArgs[] = { "" + serverId };
		ContentValues values = new ContentValues();
		values.put("displayserverdetails", displayServerDetails ? 1 : 0);
		TouchViewMobile.db.update("servers", values, whereClause, whereArgs);
	}

	/**
	 * Adds one plain server with blank credentials for each port from start to stop, inclusive. A
	 * start above stop adds nothing, and servers whose insert failed are left out of the returned
	 * list.
	 */
	public List<CVServer> addTestServers(String address, int portRangeStart, int portRangeStop) {
		List<CVServer> servers = new ArrayList<CVServer>();
		for(int port = portRangeStart; port <= portRangeStop; port++) {
			CVServer server = new CVServer(address, "" + port, "", "", false);
			server = addServer(server, CVServerType.Server);
			if(server != null) {
				servers.add(server);
			}
		}
		return servers;
	}

	/**
	 * Drops and recreates both server tables instead of deleting their rows, so they are empty
	 * afterwards. The CREATE statements must stay in step with serverColumns and the child-name
	 * queries.
	 */
	public void deleteAllServers() {
		// Delete all camera information as well because the currently-associated servers don't exist anymore.
		TouchViewMobile.db.delete("layoutinfo", null, null);
		TouchViewMobile.db.execSQL("DROP TABLE servers");
		TouchViewMobile.db.execSQL("DROP TABLE childserverinfo");
		TouchViewMobile.db.execSQL("CREATE TABLE IF NOT EXISTS servers(serverid INTEGER PRIMARY KEY AUTOINCREMENT," +
				"address BLOB NOT NULL,port BLOB NOT NULL,username BLOB NOT NULL,password BLOB NOT NULL,type INTEGER NOT NULL," +
				"friendlyname TEXT,displayserverdetails INTEGER,secure INTEGER)");
		TouchViewMobile.db.execSQL("CREATE TABLE IF NOT EXISTS childserverinfo(serverid INTEGER," +
				"childserverid INTEGER,friendlyname TEXT,PRIMARY KEY(serverid,childserverid))");
	}
}

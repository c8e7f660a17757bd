/*
 * Tests that data left by older versions is migrated: servers and layout cells from version 7
 * preferences, a version 10 layouts.db, a layouts table whose rebuild fails, and a config.db at
 * database version 2. The helpers write the old preferences or database files into the Robolectric
 * app's storage. Each test then either starts the app fully through SettingsSteps.startToGrid, or
 * rebuilds Settings and calls AppUpdater.performUpdate directly. The results are read back through
 * the data sources, the preferences and TouchViewMobile.db.
 */
package com.talvolin.completeviewnvr.activities;

import static com.talvolin.completeviewnvr.activities.SettingsSteps.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.AESHelper;
import com.talvolin.completeviewnvr.utils.AppUpdater;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import nvrstub.NvrStub;

/** What older versions left is migrated on the next start. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Servers of one type as the preferences of older versions held them. */
	private static void oldServers(String type, String... hostPorts) {
		SharedPreferences.Editor editor = prefs("cv_servers").edit();
		// Any type other than "server" is counted under numberProxyServers. For example,
		// oldServers("server", "a.test:8080") writes numberServers=1, server_0_host_address=a.test
		// and server_0_host_port=8080, plus username and password "demo".
		editor.putInt(type.equals("server") ? "numberServers" : "numberProxyServers", hostPorts.length);
		for (int i = 0; i < hostPorts.length; i++) {
			// Each entry must be host:port; without a colon, hostPort[1] throws.
			String[] hostPort = hostPorts[i].split(":");
			editor.putString(type + "_" + i + "_host_address", hostPort[0]).putString(type + "_" + i + "_host_port", hostPort[1])
					.putString(type + "_" + i + "_username", "demo").putString(type + "_" + i + "_password", "demo");
		}
		// commit writes synchronously, so the migration that runs next reads these values.
		editor.commit();
	}

	private static void assertCell(CameraInfo cell, long serverId, long childServerId, int cameraId) {
		// The three values are compared as one array, so a failure shows all of them together.
		assertArrayEquals(new long[] { serverId, childServerId, cameraId },
				new long[] { cell.getServerId(), cell.getChildServerId(), cell.getCameraId() });
	}

	@Test
	public void version7PreferencesMoveIntoTheDatabaseOnStart() throws Exception {
		// A running stub gives the migrated servers something real to connect to and stream from.
		NvrStub stub = NvrStub.start();
		try {
			// Both servers reach the same stub, under old indexes 0 and 1.
			oldServers("server", "127.0.0.1:" + stub.getHttpPort(), "localhost:" + stub.getHttpPort());
			// Cells in the old "server index,camera id" form.
			prefs("cv_layout").edit().putString("0", "1,2").putString("3", "0,1").commit();
			// A full start runs the migration before the grid is shown.
			SettingsSteps.startToGrid();

			assertEquals(1, CustomLayoutDataSource.getInstance().getNumberOfLayouts());
			CustomLayout layout = app().currentLayout;
			assertEquals("Default", layout.getName());
			// Old server index 1 becomes server id 2 (index + 1) with no child (-1), camera 2. In
			// cell 3, index 0 becomes id 1.
			assertCell(layout.cameraPositions[0], 2, -1, 2);
			// Cell 1 had no old entry, so it stays empty.
			assertNull(layout.cameraPositions[1]);
			assertCell(layout.cameraPositions[3], 1, -1, 1);
			assertEquals("localhost", app().servers.get(2L).getHostAddress());
			assertTrue(app().servers.get(2L).isValid());
			// The old cell is left in the four-part ",proxy,server index,camera" form: no proxy,
			// server index 1, camera 2.
			assertEquals(",-1,1,2", prefs("cv_layout").getString("0", null));
			// The old server entries are cleared: the count is zero and the per-index keys are
			// removed.
			assertEquals(0, prefs("cv_servers").getInt("numberServers", -1));
			assertFalse(prefs("cv_servers").contains("server_1_host_address"));
			assertEquals(11, prefs("app").getInt("lastRunAppVersion", 0));
			// Waits up to 10000 ms for the stub to log a video request for camera 2. This shows
			// the migrated cell streams from the migrated server.
			Host.await("the migrated cell's stream", 10000,
					() -> stub.getRequestLog().stream().anyMatch(r -> r.startsWith("GET /cameras/2/media?accept=video")));
		} finally {
			// Stopped in finally so a failed assertion does not leave the stub running for later
			// tests.
			stub.stop();
		}
	}

	@Test
	public void version7ProxyCellsAreRenumberedAfterTheServers() {
		// One server and one proxy. Proxies are numbered after the servers, so the server gets id
		// 1 and the proxy gets id 2.
		oldServers("server", "a.test:8080");
		oldServers("proxy", "p.test:4260");
		// Cells in the form ",proxy index,server index or child id,camera id".
		prefs("cv_layout").edit().putString("0", ",0,2,1").putString("1", ",-1,0,3").putInt("rows", 1).commit();
		// Settings is rebuilt after the old preferences are written. The update then runs without
		// a full start.
		app().settings = new Settings(app());
		new AppUpdater(app()).performUpdate();

		assertEquals("p.test", ServerDataSource.getInstance().getAllProxyServers().get(2L).getHostAddress());
		CustomLayout layout = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app().settings.getCurrentLayoutId(), true);
		assertEquals(1, layout.getNumRows());
		// ",0,2,1" means proxy index 0, which becomes proxy id 2, with child id 2 and camera 1.
		assertCell(layout.cameraPositions[0], 2, 2, 1);
		// ",-1,0,3" means no proxy and server index 0, which becomes id 1, with camera 3.
		assertCell(layout.cameraPositions[1], 1, -1, 3);
		assertEquals(0, app().settings.getNumProxyServers());
	}

	/** The layouts.db of version 10, at database version 1, made by these statements. */
	private static File oldLayoutsDatabase(String... statements) {
		File old = app().getDatabasePath("layouts.db");
		// A fresh Robolectric app may not have its databases folder yet.
		old.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
		for (String statement : statements) {
			db.execSQL(statement);
		}
		// Sets SQLite's user_version, which is the database version the app's upgrade reads.
		db.setVersion(1);
		db.close();
		return old;
	}

	@Test
	public void version10LayoutsDatabaseIsRenamedAndItsCellsRenumbered() {
		// Two cells: cell 0 has no proxy, server index 0 and camera 3; cell 1 has proxy index 0,
		// child 2 and camera 1.
		File old = oldLayoutsDatabase("CREATE TABLE layouts(layoutid INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,"
				+ "numRows INTEGER NOT NULL,numCols INTEGER NOT NULL,displayindex INTEGER)",
				"CREATE TABLE layoutinfo(layout INTEGER NOT NULL,proxyindex INTEGER,serverindex INTEGER NOT NULL,"
				+ "cameraid INTEGER NOT NULL,cellindex INTEGER NOT NULL)",
				"INSERT INTO layouts(name,numRows,numCols,displayindex) VALUES('Old',2,2,0)",
				"INSERT INTO layoutinfo VALUES(1,-1,0,3,0),(1,0,2,1,1)");
		oldServers("server", "a.test:8080");
		oldServers("proxy", "p.test:4260");
		app().settings = new Settings(app());
		new AppUpdater(app()).performUpdate();

		// The old file is gone and config.db takes its place.
		assertFalse(old.exists());
		assertTrue(app().getDatabasePath("config.db").exists());
		assertEquals("a.test", ServerDataSource.getInstance().getAllServers().get(1L).getHostAddress());
		assertEquals("p.test", ServerDataSource.getInstance().getAllProxyServers().get(2L).getHostAddress());
		CustomLayout layout = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(1, true);
		assertCell(layout.cameraPositions[0], 1, -1, 3);
		assertCell(layout.cameraPositions[1], 2, 2, 1);
		// Old server preferences are cleared once they are in the database.
		assertEquals(0, app().settings.getNumServers());
	}

	@Test
	public void aLayoutsTableThatCannotBeRebuiltIsRolledBackAndTheDatabaseStaysUsable() {
		// a table without the proxyindex column the rebuild copies
		oldLayoutsDatabase("CREATE TABLE layoutinfo(layout INTEGER NOT NULL,serverindex INTEGER NOT NULL,cameraid INTEGER NOT NULL,cellindex INTEGER NOT NULL)",
				"INSERT INTO layoutinfo VALUES(1,0,3,0)");
		app().settings = new Settings(app());
		new AppUpdater(app()).performUpdate();

		// The failure must not leave a transaction open on the shared database.
		assertFalse(TouchViewMobile.db.inTransaction());
		// The LIKE pattern matches every table whose name begins with layoutinfo. Finding only
		// layoutinfo shows no other such table was left beside it.
		Cursor tables = TouchViewMobile.db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'layoutinfo%'", null);
		assertTrue(tables.moveToFirst());
		assertEquals("layoutinfo", tables.getString(0));
		assertFalse(tables.moveToNext());
		tables.close();
		Cursor row = TouchViewMobile.db.rawQuery("SELECT serverindex, cameraid FROM layoutinfo", null);
		assertTrue(row.moveToFirst());
		// Only the camera id is checked; the row survives unchanged.
		assertEquals(3, row.getInt(1));
		row.close();
	}

	@Test
	public void version2DatabaseGainsTheSecureColumn() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("config.db"), null);
		// The version 2 servers table, which has no secure column.
		db.execSQL("CREATE TABLE servers(serverid INTEGER PRIMARY KEY AUTOINCREMENT,address BLOB NOT NULL,port BLOB NOT NULL,"
				+ "username BLOB NOT NULL,password BLOB NOT NULL,type INTEGER NOT NULL,friendlyname TEXT,displayserverdetails INTEGER)");
		Object[] row = new Object[4];
		String[] values = { "v2.test", "8080", "demo", "demo" };
		for (int i = 0; i < 4; i++) {
			// Each value is stored as the app reads it: AES-encrypted with AESHelper.AES_KEY and
			// an IV from the device id, then Base64 without line breaks.
			row[i] = Base64.encode(AESHelper.encrypt(values[i].getBytes("UTF8"), AESHelper.AES_KEY,
					AESHelper.generateIv(TouchViewMobile.deviceId)), Base64.NO_WRAP);
		}
		db.execSQL("INSERT INTO servers(address,port,username,password,type) VALUES(?,?,?,?,0)", row);
		// Version 2 makes the next open through DBManager run the upgrade.
		db.setVersion(2);
		db.close();
		// Opening through DBManager is what upgrades the file.
		TouchViewMobile.db = DBManager.getInstance(app()).getWritableDatabase();

		Cursor secure = TouchViewMobile.db.rawQuery("SELECT secure FROM servers", null);
		assertTrue(secure.moveToFirst());
		// The existing row gets secure = 0.
		assertEquals(0, secure.getInt(0));
		secure.close();
		// Id 1 is the first AUTOINCREMENT row.
		CVServer server = ServerDataSource.getInstance().getAllServers().get(1L);
		assertEquals("v2.test", server.getHostAddress());
		assertFalse(server.getSecure());
	}
}

/*
 * Keeps the app's SQLite configuration database, config.db at schema version 3, behind a single
 * SQLiteOpenHelper. onCreate builds the servers, layouts, layoutinfo and childserverinfo tables,
 * and onUpgrade brings an older schema forward.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {
	private static DBManager instance;

	private DBManager(Context context) {
		super(context, "config.db", null, 3);
	}

	/**
	 * Builds the helper on the first call; later calls return that helper and ignore the context
	 * they pass.
	 */
	public static DBManager getInstance(Context context) {
		if(instance == null) {
			instance = new DBManager(context);
		}

		return instance;
	}

	/**
	 * Each layoutinfo row is one filled grid cell, tied to its layout through layout and placed by
	 * cellindex.
	 */
	public static void createConfigTables(SQLiteDatabase db) {
		// Servers
		db.execSQL("CREATE TABLE IF NOT EXISTS " +
					"servers(serverid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"address BLOB NOT NULL," +
							"port BLOB NOT NULL," +
							"username BLOB NOT NULL," +
							"password BLOB NOT NULL," +
							"type INTEGER NOT NULL," +
							"friendlyname TEXT," +
							"displayserverdetails INTEGER," +
							"secure INTEGER)");

		// Layouts
		db.execSQL("CREATE TABLE layouts(" +
						"layoutid INTEGER PRIMARY KEY AUTOINCREMENT," +
						"name TEXT NOT NULL," +
						"numRows INTEGER NOT NULL," +
						"numCols INTEGER NOT NULL," +
						"displayindex INTEGER)");

		// Layout Info
		db.execSQL(" CREATE TABLE layoutinfo(" +
						"layout INTEGER NOT NULL," +
						"childserverid INTEGER," +
						"serverid INTEGER NOT NULL," +
						"cameraid INTEGER NOT NULL," +
						"cellindex INTEGER NOT NULL," +
						"FOREIGN KEY (layout) REFERENCES layouts(layoutid))");

		// Child Server Info
		db.execSQL("CREATE TABLE IF NOT EXISTS " +
				"childserverinfo(serverid INTEGER,childserverid INTEGER,friendlyname TEXT," +
				"PRIMARY KEY(serverid,childserverid))");
	}

	/**
	 * Drops all four tables; IF EXISTS lets it run when some of them are absent.
	 */
	public static void deleteConfigTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS servers");
		db.execSQL("DROP TABLE IF EXISTS layouts");
		db.execSQL("DROP TABLE IF EXISTS layoutinfo");
		db.execSQL("DROP TABLE IF EXISTS childserverinfo");
	}

	// --------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		createConfigTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version 2 schema is changed, by adding the secure column. Any other old version
		// passes through unchanged.
		switch(oldVersion) {
			case 2:
				addSecureColumn(db);
				break;
		}
	}

	// --------------------------------------------------------------
	// Version Upgrade methods
	// --------------------------------------------------------------
	private void addSecureColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE servers ADD COLUMN secure INTEGER");
		// Existing server rows get 0, since the newly added column starts as NULL.
		db.execSQL("UPDATE servers SET secure=0");
	}
}

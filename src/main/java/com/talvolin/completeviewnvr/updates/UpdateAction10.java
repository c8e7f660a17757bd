/*
 * Upgrade step that moves server settings from preferences into the database and reshapes the
 * layout data to match. update() closes any open shared database, renames layouts.db to config.db,
 * reopens through DBManager, creates the servers and childserverinfo tables, and rebuilds
 * layoutinfo with renamed columns. It then renumbers that table's server references and copies
 * each preference server and proxy into the servers table before clearing them from preferences.
 * The static helpers let AppUpdater check the file name before any step runs; correctOldLayoutInfo
 * works on TouchViewMobile.db and needs the rebuilt layoutinfo table.
 */
package com.talvolin.completeviewnvr.updates;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.io.File;

public class UpdateAction10 extends UpdateAction
{
	
	public UpdateAction10(TouchViewMobile application)
	{
		super(application);
	}
	/**
	 * Turns old zero-based indexes into server ids. Rows with a child server first swap the two
	 * columns; SQLite evaluates every right-hand side from the old row, so the swap is exact.
	 * Those rows then get serverid = old childserverid + 1 + numServers, and plain rows get
	 * serverid + 1. With numServers 2, a row (serverid 0, childserverid -1) becomes serverid 1. A
	 * row (serverid 3, childserverid 1) becomes serverid 4, childserverid 3, so proxies are
	 * numbered after the plain servers.
	 */
	public static void correctOldLayoutInfo(int numServers)
	{
		SQLiteDatabase db = TouchViewMobile.db;
		db.execSQL(	"UPDATE layoutinfo SET serverid=childserverid,childserverid=serverid WHERE childserverid!=-1" );
		db.execSQL(	"UPDATE layoutinfo SET serverid=(serverid+1) WHERE childserverid=-1" );
		String numServersStr = numServers + "";
		String sql = "UPDATE layoutinfo SET serverid=(serverid+1+%NUMSERVERS%) WHERE childserverid!=-1".replace("%NUMSERVERS%", numServersStr);
		db.execSQL( sql );
	}
	
	/**
	 * AppUpdater calls this to tell whether the database file still has its old name.
	 */
	public static boolean layoutsDbFileExists(TouchViewMobile application)
	{
		File layoutsDbFile = application.getApplicationContext().getDatabasePath("layouts.db");
		return layoutsDbFile.exists();
	}
	
	@Override
	public boolean update()
	{
		// The open handle is closed and cleared before the rename, so no connection holds the file
		// while it moves.
		if( TouchViewMobile.db != null && TouchViewMobile.db.isOpen() )
		{
			TouchViewMobile.db.close();
			TouchViewMobile.db = null;
		}
		renameLayoutsDatabaseFile();
		// TouchViewMobile.db is reassigned here because correctOldLayoutInfo reads that static
		// field rather than a local.
		DBManager dbManager = DBManager.getInstance(application.getApplicationContext());
		TouchViewMobile.db = dbManager.getWritableDatabase();
		SQLiteDatabase db = TouchViewMobile.db;
		
		// IF NOT EXISTS lets this step run against a database that already has these tables.
		db.execSQL( "CREATE TABLE IF NOT EXISTS servers("+
    	        "serverid INTEGER PRIMARY KEY AUTOINCREMENT,"+
    	        "address BLOB NOT NULL,"+
    	        "port BLOB NOT NULL,"+
    	        "username BLOB NOT NULL,"+
    	        "password BLOB NOT NULL,"+
    	        "type INTEGER NOT NULL,"+
    	        "friendlyname TEXT,"+
    	        "displayserverdetails INTEGER,"+
    	        "secure INTEGER)" );
    	db.execSQL( "CREATE TABLE IF NOT EXISTS childserverinfo("+
    	        "serverid INTEGER,"+
    	        "childserverid INTEGER,"+
    	        "friendlyname TEXT,"+
    	        "PRIMARY KEY(serverid,childserverid))" );
    	
    	// Modify the existing layoutinfo table
    	db.beginTransaction();
    	try
    	{
    		// Columns serverindex and proxyindex become serverid and childserverid. The INSERT
    		// names its columns, so the new column order does not matter.
    		db.execSQL("ALTER TABLE layoutinfo RENAME TO layoutinfo_tmp");
			db.execSQL(" CREATE TABLE layoutinfo(layout INTEGER NOT NULL,childserverid INTEGER,serverid INTEGER NOT NULL,cameraid INTEGER NOT NULL,cellindex INTEGER NOT NULL,FOREIGN KEY (layout) REFERENCES layouts(layoutid))");
			db.execSQL("INSERT INTO layoutinfo(layout,serverid,childserverid,cameraid,cellindex) SELECT layout,serverindex,proxyindex,cameraid,cellindex FROM layoutinfo_tmp");
			db.execSQL("DROP TABLE layoutinfo_tmp");
    		db.setTransactionSuccessful();
    	}
    	catch(SQLiteException e)
    	{
    		// Returning here still runs the finally block, and the renumbering and server copy
    		// below are skipped.
    		return false;
    	}
    	finally
		{
    		// A failed statement leaves the transaction unmarked, so the rebuild is rolled back.
    		db.endTransaction();
		}
		// Runs after the rebuild so that it sees the new column names. The count is read before
		// deleteAllServers clears it.
		correctOldLayoutInfo(application.settings.getNumServers());
		
		ServerDataSource serverDataSource = ServerDataSource.getInstance();
		
		int numServers = application.settings.getNumServers();
		int numProxyServers = application.settings.getNumProxyServers();
		// Plain servers are added before proxies, matching the id offset that correctOldLayoutInfo
		// gives proxy rows. Each server is added with secure set to false.
		for( int i =  0; i < numServers; ++i )
		{
			String hostAddress = application.settings.getServerHostAddress(i);
			String hostPort = application.settings.getServerHostPort(i);
			String username = application.settings.getServerUsername(i);
			String password = application.settings.getServerPassword(i);
			CVServer server = new CVServer(hostAddress, hostPort, username, password, false);
			serverDataSource.addServer(server, CVServerType.Server);
		}
		
		for( int i =  0; i < numProxyServers; ++i )
		{
			String hostAddress = application.settings.getProxyServerHostAddress(i);
			String hostPort = application.settings.getProxyServerHostPort(i);
			String username = application.settings.getProxyServerUsername(i);
			String password = application.settings.getProxyServerPassword(i);
			CVProxyServer server = new CVProxyServer(hostAddress, hostPort, username, password, false);
			serverDataSource.addServer(server, CVServerType.Proxy);
		}
		
		application.settings.deleteAllServers(); //Remove old servers from preferences, as they are now added to the DB
		
		return true;
	}
	
	/**
	 * Moves layouts.db to config.db in the same directory.
	 */
	private boolean renameLayoutsDatabaseFile()
	{
		File oldDbFile = application.getApplicationContext().getDatabasePath("layouts.db");
		File newDbFile = new File(oldDbFile.getParent(), "config.db");
		oldDbFile.renameTo(newDbFile);
		return true;
	}
}

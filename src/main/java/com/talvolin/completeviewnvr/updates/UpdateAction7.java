/*
 * Upgrade step from the preference-based setup. It opens the shared writable database, copies
 * every stored server and then every proxy into it, and clears them from preferences. It then
 * builds one layout, named by the default_layout_name resource, from the stored grid size and
 * per-cell camera info. Camera references are renumbered from old indexes to the database ids
 * produced by the server inserts, and the new layout becomes the current one.
 */
package com.talvolin.completeviewnvr.updates;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

public class UpdateAction7 extends UpdateAction
{
	
	public UpdateAction7(TouchViewMobile application)
	{
		super(application);
	}
	
	@Override
	public boolean update()
	{
		DBManager dbManager = DBManager.getInstance(application.getApplicationContext());
		TouchViewMobile.db = dbManager.getWritableDatabase();
		
		ServerDataSource serverDataSource = ServerDataSource.getInstance();
		
		// Both counts are read before deleteAllServers runs. numServers is reused below for the
		// camera renumbering.
		int numServers = application.settings.getNumServers();
        int numProxyServers = application.settings.getNumProxyServers();
        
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
		
		CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();
		
		String defaultLayoutName = application.getApplicationContext().getString(R.string.default_layout_name);
        int numCols = application.settings.getNumCols();
        int numRows = application.settings.getNumRows();
        
        CustomLayout layout = new CustomLayout(defaultLayoutName, numRows, numCols);
    
        // One slot per grid cell; a cell whose getCameraInfoAt returns null stays null in the
        // array.
        layout.cameraPositions = new CameraInfo[numRows * numCols];
        for( int i = 0; i < numRows*numCols; ++i )
        {
            CameraInfo cameraInfo = application.settings.getCameraInfoAt(i);
            if( cameraInfo != null) {
                // The getters are read crosswise: the stored child id acts as the server index,
                // and the stored server id decides whether a proxy is involved.
                long tempServerId = cameraInfo.getChildServerId();
                long tempChildServerId = cameraInfo.getServerId();
                long finalServerId;
                long finalChildServerId;

                // With numServers 3, tempChildServerId -1 and tempServerId 2 give server id 3.
                // tempChildServerId 0 and tempServerId 5 give server id 4 with child id 5, so
                // proxy ids follow the plain servers' ids 1 to 3.
                if(  tempChildServerId == -1 )
                {
                    finalServerId = tempServerId + 1;
                    finalChildServerId = -1;
                }
                else
                {
                    finalServerId = numServers+ tempChildServerId + 1;
                    finalChildServerId = tempServerId;
                }

                cameraInfo.setServerId(finalServerId);
                cameraInfo.setChildServerId(finalChildServerId);
                layout.cameraPositions[i] = cameraInfo;
            }
        }
        
        // The layout gets index 0. addLayout returns the stored layout, and that layout's id is
        // saved as the current layout.
        layout.setIndex(0);
        layout = layoutDataSource.addLayout(layout);
        application.settings.setCurrentLayoutId(layout.getLayoutId());
        
		return true;
	}
}

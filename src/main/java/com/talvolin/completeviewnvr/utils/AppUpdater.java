/*
 * Runs the upgrade steps needed between the version code recorded at the last run and the
 * installed one. The constructor works out the starting version. performUpdate then walks the
 * versions upward, running UpdateAction7 or UpdateAction10 where a version has one.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvolin.completeviewnvr.updates.UpdateAction;
import com.talvolin.completeviewnvr.updates.UpdateAction10;
import com.talvolin.completeviewnvr.updates.UpdateAction7;

public class AppUpdater
{
	private final TouchViewMobile application;
	
	private int currentVersion;
	private int lastRunVersion;
	
	public AppUpdater(TouchViewMobile application)
	{
		this.application = application;
		
		lastRunVersion = application.settings.getLastRunAppVersion();
	    try
	    {
	        // If the package lookup fails, currentVersion stays 0 and performUpdate runs nothing.
	        PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
	        currentVersion = pInfo.versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e1) {}
	    
	    // A last-run value of 7 is refined. If the old database file still exists, only the
	    // version 10 step runs. If every setting is still default, nothing needs migrating and all
	    // steps are skipped.
	    if( lastRunVersion == 7 )
	    {
	    	if( UpdateAction10.layoutsDbFileExists(application) )
	    	{
	    		lastRunVersion = 10; // Database file still has the old name, only the version 10 update is needed
	    	}
	    	else if( application.settings.allSettingsAreDefaults() )
	    	{
	    		lastRunVersion = currentVersion;
	    	}
	    }
	}
	
	public boolean performUpdate()
	{
	    // Stops at the first version without a step. Going from 10 to 12, i=10 runs UpdateAction10
	    // and i=11 breaks out of the loop.
	    for( int i = lastRunVersion; i < currentVersion; ++i )
	    {
	    	UpdateAction updateAction = null;
	    	switch( i )
	    	{
    			case 7:
    				updateAction = new UpdateAction7(application);
    				// Together with the loop's ++i, this makes the next i 11, so case 10 is not
    				// visited after UpdateAction7.
    				i = 10;
    				break;
	    		case 10:
	    			updateAction = new UpdateAction10(application);
	    			break;
	    		default:
	    			break;
	    	}
	    	
	    	if( updateAction == null )
	    	{
	    		break;
	    	}
	    	updateAction.update();
	    }
	    
	    return false;
	}
	
	public int getCurrentVersion()
	{
		return currentVersion;
	}
}

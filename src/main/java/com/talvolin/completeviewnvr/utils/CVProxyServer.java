/*
 * Proxy server whose init reply lists child servers and a remote user. Parsing reads the user
 * first, because its allowed ids and display names drive the rest. It then removes children no
 * longer allowed, settles the proxy's name, and creates or reuses a CVServer for each listed
 * child, sharing the proxy's address, port, credentials and secure flag. Names and the display
 * flag are persisted through ServerDataSource only when serverId is positive.
 * connectToChildServers raises the proxy's authError or licenseError from its children's results,
 * and getCameras flattens all children's cameras into one map.
 */
package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;

import com.talvolin.completeviewnvr.enums.CVServerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("UseSparseArrays")
public class CVProxyServer extends CVServer
{
    /**
     * Child servers keyed by the id the proxy reports for each.
     */
    public Map<Long, CVServer> servers;
    /**
     * Null until convertJSONToProxyUser succeeds, so getUser returns null before a successful
     * parse.
     */
    private ProxyUser user;
    
    private boolean displayServerDetailsCache;
    
    public CVProxyServer(String hostAddress, String hostPort, String username, String password, boolean secure)
    {
    	// -1 marks a proxy not yet stored, which skips every persistence branch below that
    	// requires serverId > 0.
    	this(hostAddress, hostPort, username, password, secure, -1);
    }
    
    public CVProxyServer(String hostAddress, String port, String username, String password, boolean secure, long serverId)
    {
        // null is passed where each child server passes this proxy.
        super(hostAddress, port, username, password, secure, null, serverId);
        this.serverType = CVServerType.Proxy;
        servers = new HashMap<Long, CVServer>();
    }

    /**
     * Get the proxy user
     * @return The proxy user
     */
    public ProxyUser getUser()
    {
        return user;
    }

    /**
     * Gets the servers
     * @return The servers
     */
    public Map<Long, CVServer> getServers()
    {
        return servers;
    }

    /**
     * Connect to all servers registered under the proxy.
     */
    public void connectToChildServers()
    {
        // Works from a copy of the current ids rather than the live key set.
        List<Long> childServerIds = new ArrayList<Long>(servers.keySet());
        connectToChildServers(childServerIds);
    }
    /**
     * Connect to specified servers registered under the proxy.
     */
    public void connectToChildServers(List<Long> childServers)
    {
        // Ids without an entry in servers are skipped.
        for( Long childServerId : childServers )
        {
            CVServer remoteServer = servers.get(childServerId);
            if( remoteServer != null )
            {
                remoteServer.connect();

                // An authentication error takes precedence; only a valid child without one is
                // checked for licensing. Neither flag is cleared here, so one failing child keeps
                // it set.
                if( remoteServer.hasAuthenticationError() )
                {
                    this.authError = true;
                }
                else if( remoteServer.isValid() && !remoteServer.meetsMinimumLicenseRequirements() )
                {
                    this.licenseError = true;
                }
            }
        }
    }

   
    /**
     * Parse the init request
     * @param jsonString The JSON response from the init request
     * @return True if successful; false otherwise
    */
   @Override
   protected boolean convertJSONToCVServer(String jsonString)
   {
       try
       {
           //parse JSON from init request
           int index = jsonString.indexOf("{");
           // The reply must start with a brace at index 0. Leading whitespace, as in " {", gives
           // index 1 and fails.
           if (index != 0) return false;
           
           Object json = new JSONTokener(jsonString).nextValue();
           JSONObject temp_json = (JSONObject) json;

           JSONObject proxyServerJSON = temp_json.getJSONObject("proxy");

           //Get user
           if (!convertJSONToProxyUser(temp_json)) return false;

           // version is reset to null when the reply lacks product.version, so a stale value is
           // not kept.
           if( proxyServerJSON.has("product") && proxyServerJSON.getJSONObject("product").has("version") )
           {
               this.version = proxyServerJSON.getJSONObject("product").getString("version");
           }
           else
           {
               this.version = null;
           }
           
           ServerDataSource serverDataSource = ServerDataSource.getInstance();
           long allowedServerIds[] = user.getAllowedServers();
           
           // Pruning affects only children already in the map before this parse. Entries in the
           // servers array below are added without checking the allowed list.
           if( servers != null )
           {
        	   pruneChildServers(allowedServerIds);
           }
           
           serverDataSource.pruneChildServerFriendlyNamesFromCache(this.serverId, allowedServerIds);
           
           //Get FriendlyName 
           String tempName = proxyServerJSON.getString("friendlyName");
           String qName = tempName;
           // A non-empty user display name overrides the proxy's own friendlyName.
           if (user.getDisplayName() != null && !"".equals(user.getDisplayName())) {
               qName = user.getDisplayName();
           }
           // The name is persisted only for a stored proxy and only when it differs from the
           // current name.
           if( serverId > 0 && qName != null && !qName.equals(this.name) )
           {
               serverDataSource.saveServerFriendlyName(serverId, qName);
           }
           
           this.name = qName;
           
           //Get child servers
           JSONArray serversJSON = temp_json.getJSONArray("servers");

           if( servers == null )
           {
        	   servers = new HashMap<Long, CVServer>();
           }
           
           // An existing child object is reused so that its state survives a re-parse; a new one
           // is created only for an unseen id.
           for (int i=0; i<serversJSON.length(); i++) 
           {
               JSONObject server = serversJSON.getJSONObject(i);
               long id = server.getLong("id");
               
               CVServer remoteServer = servers.get(id);
               if( remoteServer == null )
               {
            	   remoteServer = new CVServer(getHostAddress(), 
            			   getHostPort(), 
            			   getUsername(), 
            			   getPassword(),
            			   getSecure(),
            			   this,
            			   id);
               }
               tempName = server.getString("friendlyName");
               String temp_qName = tempName;
               // The user's display name for this id wins over the child's friendlyName, and the
               // chosen name is also the one persisted.
               if(user.getServerDisplayNames().containsKey(id))
               {
                   temp_qName = user.getServerDisplayNames().get(id);
                   remoteServer.setName(temp_qName);
               }
               else
               {
            	   remoteServer.setName(tempName);
               }

               if( serverId > 0 )
               {
                   serverDataSource.saveChildServerFriendlyName(serverId, id, temp_qName);
               }
               
               servers.put(id, remoteServer);
           }
       }
       //if not valid JSON, fail
       catch (JSONException ex)
       {
    	   // Any missing or mistyped field ends here. Fields assigned before the failure, such as
    	   // version or name, keep their new values.
    	   return false;
       }
       
       return true;
   }
   
   @Override
    public Map<Integer,Camera> getCameras()
    {
    	// Keys restart at 0 and count up across children in HashMap iteration order, so each
    	// child's own camera keys are dropped. With two cameras on one child and three on another,
    	// the keys are 0 to 4.
    	Map<Integer,Camera> combinedCameras = new HashMap<Integer,Camera>();
    	
    	int index = 0;
    	for( CVServer serverItr : getServers().values() )
    	{
    		if( serverItr != null )
    		{
                if(serverItr.getCameras() != null) {
                    for (Camera camera : serverItr.getCameras().values()) {
                        combinedCameras.put(index++, camera);
                    }
                }
    		}
    	}
    
    	return combinedCameras;
    }
   
   @Override
   public boolean meetsMinimumTouchViewRequirements()
   {
	   // The proxy always passes this check; licensing of children is checked in
	   // connectToChildServers.
	   return true;
   }
   
   @Override
   protected String getInitRequest()
   {
       // Request path whose JSON reply convertJSONToCVServer parses.
       return "/servers?accept=application/json";
   }
   
   private boolean convertJSONToProxyUser(JSONObject json)
   {
       try
       {
    	   
    	   //Get JSON Properties from JSONObject
    	   JSONArray remote_users = json.getJSONArray("remote_users");
          
           //Get JSON properties from remote_users
           JSONObject remote_user = remote_users.getJSONObject(0);
           JSONArray serversJSON = remote_user.getJSONArray("servers");
           
           //Get servers
           long[] allowedServers = new long[serversJSON.length()];
           for (int index = 0; index < serversJSON.length(); index++)
           {
               allowedServers[index] = (serversJSON.getLong(index));
           }

           // Every field read from here on is required; a missing one throws JSONException and
           // leaves user unchanged.
           boolean isDisabled = remote_user.getBoolean("isDisabled");
           String proxyServerDisplayName = remote_user.getString("proxyServerDisplayName");
           JSONArray displayNames = remote_user.getJSONArray("serverDisplayNames");
           
           Map<Long,String> displayNamesMap = new HashMap<Long,String>();
           
           for (int index = 0; index < displayNames.length(); index++)
           {
               JSONObject object = displayNames.getJSONObject(index);
               long id = object.getLong("id");
               String name = object.getString("displayName");
               displayNamesMap.put(id, name);
           }

           boolean displayServerDetails = remote_user.getBoolean("displayServerDetails");
           
           this.displayServerDetailsCache = displayServerDetails;
           
           // The flag is cached in memory in every case, but written to storage only for a stored
           // proxy.
           if( serverId > 0 )
           {
        	   ServerDataSource serverDataSource = ServerDataSource.getInstance();
        	   serverDataSource.saveDisplayServerDetails(serverId, displayServerDetails);
           }
           
           String customAuthErrorMessage = remote_user.getString("customAuthErrorMessage");

           this.user = new ProxyUser(allowedServers, isDisabled, proxyServerDisplayName, displayNamesMap, displayServerDetails, customAuthErrorMessage);
       }
       catch (JSONException ex)
       {
    	   return false;
       }
       
       return true;
   }

   public boolean hasLicenseError()
   {
	   return this.licenseError;
   }

   public boolean getDisplayServerDetailsCache()
   {
	   return this.displayServerDetailsCache;
   }
   
   public void setDisplayServerDetailsCache(boolean displayServerDetails)
   {
	   this.displayServerDetailsCache = displayServerDetails;
   }
   
   private void pruneChildServers(long allowedServerIds[])
   {
	   // Removes each child whose id is absent from allowedServerIds. With children {1, 2, 5} and
	   // allowed [2, 5], child 1 is removed. An empty array removes every child.
	   List<Long> childServerIds = new ArrayList<Long>(this.servers.keySet());
	   boolean childServerIdAllowed = false;
	   
	   for( long childServerId : childServerIds )
	   {
		   childServerIdAllowed = false;
		   // Linear scan of the allowed ids for each child; the loop stops at the first match.
		   for( int i = 0; i < allowedServerIds.length; ++i )
		   {
			   if( allowedServerIds[i] == childServerId )
			   {
				   childServerIdAllowed = true;
				   break;
			   }
		   }
		   
		   if( !childServerIdAllowed)
		   {
			   this.servers.remove(childServerId);
		   }
	   }
   }
}

/*
 * Adds PTZ control to a Camera through the server's HTTP interface. Move calls become PTZRequest
 * objects on a shared queue, and one background PTZRequestThread sends them one after another as
 * GET requests to the base URL plus /position with method=put, so callers never block. The
 * threadRunning flag, read and written under the instance lock, keeps at most one sender draining
 * the queue. Preset operations (go to, list names, store position, rename) instead run on the
 * caller's thread through performSynchronousOperation and block until the server answers or the
 * request fails.
 */
package com.talvolin.completeviewnvr.utils;

import android.net.Uri;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTZCamera extends Camera
{
    /**
     * One queued move: dir1 is always present, dir2 is a second axis or null, and the same speed
     * is appended to each.
     */
    private class PTZRequest
	{
		private final String dir1;
		private final String dir2;
		private final int speed;
        private final int connectionId;

		public PTZRequest(String dir1, String dir2, int speed, int connectionId)
		{
			this.dir1 = dir1;
			this.dir2 = dir2;
			this.speed = speed;
            this.connectionId = connectionId;
		}
		
		public String getDir1()
		{
			return dir1;
		}

		public String getDir2()
		{
			return dir2;
		}

		public int getSpeed()
		{
			return speed;
		}

        public int getConnectionId()
        {
            return connectionId;
        }

	}
	
	/**
	 * Drains the queue until requestsWaiting reports it empty, then exits; the next sendPTZRequest
	 * starts a new sender.
	 */
	private class PTZRequestThread extends Thread
	{
		@Override
		public void run()
		{
			while(requestsWaiting())
			{
				PTZRequest req = ptzRequests.poll();
				if(req != null)
				{
					// Example: panLeft(5, 2) gives base/position?x=-5&dptz_id=2&method=put, and
					// tiltUpLeft(5, -1) gives base/position?y=-5&x=-5&method=put. A stop sends
					// speed 0, for example x=-0.
					String url = getBaseURL()+"/position?"+req.getDir1()+req.getSpeed();
                    if(req.getConnectionId() > -1) url += "&dptz_id="+req.getConnectionId();
					if(req.getDir2() != null) url += "&"+req.getDir2()+req.getSpeed();
					url += "&method=put";
					
			     	// Three-second connect and socket timeouts limit how long one unresponsive
			     	// request can hold up the moves queued behind it.
			     	int timeoutConnection = 3000;
			        int timeoutSocket = 3000;
			        HttpClient httpClient = null;
					if(server.getSecure())
					{
			        	httpClient = HttpClientFactory.getSecureInstance(server.getHostAddress(),Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore, timeoutConnection, timeoutSocket);
					}else{
			        	httpClient = HttpClientFactory.getInstance(timeoutConnection, timeoutSocket);
					}
					HttpGet getRequest = HttpGetRequestFactory.getInstance(url, server.getUsername(), server.getPassword());
			        // The stream cookie is sent only when the application has one.
			        if(TouchViewMobile.streamCookie != null)
			        {
			        	getRequest.setHeader("Cookie","stream="+TouchViewMobile.streamCookie);
			        }
			        // A failure is passed to ErrorHandler and the loop goes on to the next
			        // request. The response is not examined.
			        try
			        {
						httpClient.execute(getRequest);
					} catch (Exception e) {
	                	ErrorHandler.handleError(1,e,"PTZCamera.java",227);
					}					
				}
			}
		}
	}

	/**
	 * Clears the running flag under the lock sendPTZRequest checks it with, so a request queued
	 * just as the sender finishes starts a new sender instead of waiting forever.
	 */
	private synchronized boolean requestsWaiting()
	{
		threadRunning = ptzRequests != null && !ptzRequests.isEmpty();
		return threadRunning;
	}

	/**
	 * True from the moment a sender is started until that sender finds the queue empty.
	 */
	private boolean threadRunning = false;
	
    /**
     * Created on the first move request.
     */
    protected RequestQueue<PTZRequest> ptzRequests;
	
	private PtzCapabilities ptzCapabilities;
	
	public enum PTZPresetOperation
	{
		PTZPresetOperationGet,
		PTZPresetOperationSetPosition,
		PTZPresetOperationSetName
	}

	public PTZCamera(CVServer server, int id, String name, String state, boolean isPtz, boolean audio, boolean lightAvailable, boolean streamProcessingDisabled, String videoStreamType, int permissions, PtzCapabilities ptzCapabilities)
	{
		super(server,id,name,state,isPtz,audio,lightAvailable,streamProcessingDisabled,videoStreamType,permissions);
		this.ptzCapabilities = ptzCapabilities;
	}
	
	/**
	 * Wraps a plain camera with no presets, no preset names and digital PTZ off.
	 */
	public PTZCamera(Camera camera)
	{
		super(camera);
		this.ptzCapabilities = new PtzCapabilities(0,null,false);
	}
	
	public void panLeft(int speed, int connectionId)
	{
		sendPTZRequest("x=-",speed,connectionId);
	}
	public void panRight(int speed, int connectionId)
	{
		sendPTZRequest("x=+",speed,connectionId);
	}
	public void tiltDown(int speed, int connectionId)
	{
		sendPTZRequest("y=+",speed,connectionId);
	}
	public void tiltDownLeft(int speed, int connectionId)
	{
		sendPTZRequest("y=+","x=-",speed,connectionId);
	}
	public void tiltDownRight(int speed, int connectionId)
	{
		sendPTZRequest("y=+","x=+",speed,connectionId);
	}
	public void tiltUp(int speed, int connectionId)
	{
		sendPTZRequest("y=-",speed,connectionId);
	}
	public void tiltUpLeft(int speed, int connectionId)
	{
		sendPTZRequest("y=-","x=-",speed,connectionId);
	}
	public void tiltUpRight(int speed, int connectionId)
	{
		sendPTZRequest("y=-","x=+",speed,connectionId);
	}	
	public void zoomIn(int speed, int connectionId)
	{
		sendPTZRequest("z=+",speed,connectionId);
	}
	public void zoomOut(int speed, int connectionId)
	{
		sendPTZRequest("z=-",speed,connectionId);
	}	
	public PtzCapabilities getPtzCapabilities()
	{
		return this.ptzCapabilities;
	}

    /**
     * Example: goToPreset(3, 1) requests base/position/3?method=put&dptz_id=1. The response is not
     * checked.
     */
    public void goToPreset(int presetNumber, int dptzId)
    {
        String url = this.getBaseURL();
        url += "/position/"+presetNumber+"?method=put";
        if(dptzId > -1) url += "&dptz_id="+dptzId;

        performSynchronousOperation(url);
    }

    /**
     * Returns null when the request fails or the body cannot be parsed into at least one name.
     */
    public ArrayList<PresetName> getPresetNames()
	{
		ArrayList<PresetName> presetNamesAL = null;
		String url = this.getBaseURL();
        url+="/presetnames?accept=application/json";
		HttpResponse res = performSynchronousOperation(url);
		if(res != null) presetNamesAL = this.parsePresetNamesResponse(res);
		return presetNamesAL;
	}

    public boolean setPresetPosition(int presetNumber)
    {
        boolean success = false;
        String url = this.getBaseURL();
        url += "/position/"+presetNumber+"?current&method=put";

        HttpResponse res = performSynchronousOperation(url);
        // Only a 2xx answer counts as success; an error status means the preset was not stored.
        if(res != null && res.getStatusLine().getStatusCode() / 100 == 2) success = true;
        return success;
    }

    public boolean setPresetName(int presetNumber, String presetName)
    {
        boolean success = false;
        String url = this.getBaseURL();
        // Uri.encode escapes the name, so spaces or & in it cannot break the query.
        url += "/position/"+presetNumber+"?current&preset_name=" + Uri.encode(presetName) + "&method=put";
        url += "&set_name_only";

        HttpResponse res = performSynchronousOperation(url);
        // Dividing the status by 100 accepts 200 to 299; for example, 204/100 is 2 and 404/100 is
        // 4.
        if(res != null && res.getStatusLine().getStatusCode() / 100 == 2) success = true;
        return success;
    }

    /**
     * Returns null when the request throws. Unlike queued moves, it uses the factories' default
     * timeouts and sends no stream cookie.
     */
    private HttpResponse performSynchronousOperation(String url)
    {
        HttpResponse response = null;
        HttpClient httpClient = null;
        if(server.getSecure())
        {
            httpClient = HttpClientFactory.getSecureInstance(server.getHostAddress(),Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore);
        }else{
            httpClient = HttpClientFactory.getInstance();
        }
        HttpGet getRequest = HttpGetRequestFactory.getInstance(url,server.getUsername(),server.getPassword());
        if(httpClient!=null&&getRequest!=null)
        {
	        try
	        {
	        	response = httpClient.execute(getRequest);
			} catch (Exception e) {
            	ErrorHandler.handleError(1,e,"PTZCamera.java",209);
			}
        }
        
        return response;
    }

    /**
     * The body must start with { and hold a presetNames array. Ids come from array position plus
     * one, so ["Door","Gate"] gives (Door,1) and (Gate,2). A body that does not start with {, an
     * empty array, or any exception (such as a missing key) gives null.
     */
    private ArrayList<PresetName> parsePresetNamesResponse(HttpResponse res)
    {
        ArrayList<PresetName> retVal = null;
    	try
    	{
            String presetNamesJson = EntityUtils.toString(res.getEntity());
	    	if(presetNamesJson.indexOf("{") == 0)
	    	{
	    		// valid json ?
	    		Object json = new JSONTokener(presetNamesJson).nextValue();
	    		JSONArray presetsArr = ((JSONObject)json).getJSONArray("presetNames");
	    		retVal = new ArrayList<PresetName>();
	    		if(presetsArr != null && presetsArr.length() > 0)
	    		{	        
				    int numPreset = presetsArr.length();
				    for(int i=0;i<numPreset;i++)
				    {
				    	String name = presetsArr.get(i).toString();
				    	if(name == null) name = "";
				    	retVal.add(new PresetName(name,i+1));
				    }
	    		}else{
	    			retVal = null;
	    		}
    		}
        }catch(Exception e)
		{
			retVal = null;
		}
		return retVal;
    }

    private void sendPTZRequest(String dir1, int speed, int connectionId)
	{
		sendPTZRequest(dir1, null, speed, connectionId);
	}
	
	/**
	 * The request is queued before the flag is checked, so a running sender picks it up. If no
	 * sender is running, a new one starts, and the shared lock with requestsWaiting stops the
	 * request from being stranded.
	 */
	private void sendPTZRequest(String dir1, String dir2, int speed, int connectionId)
	{
		if(ptzRequests == null) ptzRequests = new RequestQueue<PTZRequest>();
		ptzRequests.add(new PTZRequest(dir1,dir2,speed,connectionId));
		synchronized(this)
		{
			if(!threadRunning)
			{
                PTZRequestThread ptzThread = new PTZRequestThread();
				ptzThread.start();
				threadRunning = true;
			}
		}
	}

}

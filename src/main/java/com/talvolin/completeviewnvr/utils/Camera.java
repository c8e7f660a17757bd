/*
 * Represents one camera on a server: it turns the camera id into request URLs and talks to the
 * camera over HTTP or HTTPS, depending on the server's secure flag. The HTTPS client is built from
 * the server's host, port and the shared trusted certificate store. Clip lists and still images
 * are fetched on the caller's thread, and a light level is sent as a PUT. Playback commands are
 * queued and sent by one background worker, which starts on the first request and ends when the
 * queue drains; the queue and the worker's running flag are the only shared state.
 */
package com.talvolin.completeviewnvr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.talvolin.completeviewnvr.enums.PlaybackAction;
import com.talvolin.completeviewnvr.enums.PlaybackSpeed;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Camera {
	/*** MEMBER FIELDS ***/
	protected final CVServer server;
	/**
	 * Forms the /cameras/{id} path segment that every URL built here starts from.
	 */
	protected int id;
	protected String name;
	protected String state;
	protected boolean isPTZ;
	private boolean isAudio;
	private boolean lightAvailable;
	private boolean streamProcessingDisabled;
	private String videoStreamType;
	protected final int permissions;
	
	/**
	 * Created on first use by sendRequest and drained by the worker thread.
	 */
	private RequestQueue<RecordedMediaRequest> recordedMediaRequests;
	/**
	 * True while a worker is meant to be draining the queue; set in sendRequest and recomputed in
	 * requestsWaiting, both under the instance lock.
	 */
	private boolean requestThreadRunning = false;
	
	/**
	 * Built once in the constructor from the server's username and password, so a later credential
	 * change on the server is not reflected. NO_WRAP leaves the header value without a trailing
	 * newline.
	 */
	protected final String authString;
	
	
	/*** CONSTRUCTORS ***/
	public Camera(CVServer server, int id, String name, String state, boolean isPTZ, boolean isAudio, boolean lightAvailable,
				  boolean streamProcessingDisabled, String videoStreamType, int permissions) {
		this.server = server;
		this.id = id;
		this.name = name;
		this.state = state;
		this.isPTZ = isPTZ;
		this.isAudio = isAudio;
		this.lightAvailable = lightAvailable;
		this.streamProcessingDisabled = streamProcessingDisabled;
		this.videoStreamType = videoStreamType;
		this.permissions = permissions;
		
		// Set the authorization string
		this.authString = "Basic " + Base64.encodeToString((server.getUsername() + ":" + server.getPassword()).getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * Copies every field of the given camera except isPTZ, which is always true in the copy; the
	 * auth string is rebuilt from the shared server's credentials at copy time.
	 */
	protected Camera(Camera original) {
		this(
			original.server,
			original.id,
			original.name,
			original.state,
			true,
			original.isAudio,
			original.lightAvailable,
			original.streamProcessingDisabled,
			original.videoStreamType,
			original.permissions
    	);
	}
	
	
	
	
	/*** PUBLIC METHODS ***/
	public Clip[] getClips(String start, String stop, String categories) {
		// Get the json response
		String json = getClipsJSON(start, stop, categories);
		Clip[] clips = null;
		
		if(json != null) {
			// The body must begin with '{' at its very first character, so an empty body, leading
			// whitespace or a top-level array returns null before any parsing.
			if(json.indexOf("{") != 0) return null;
		}
		else return null;
		
		try {
			// Get a JSONObject array from the response
			final JSONObject o = (JSONObject)new JSONTokener(json).nextValue();
			// A missing or non-array "clips" member throws and the method returns null, while an
			// empty array gives a zero-length result rather than null.
			final JSONArray clipArray = o.getJSONArray("clips");
			
			// Set the size of the clip array
			clips = new Clip[clipArray.length()];
			
			// Iterate through the clip array parsing out the values I need
			JSONObject c;
			for(int i=0; i<clipArray.length(); i++) {
				c = clipArray.getJSONObject(i);
				// Each entry needs begin, end, size and type; one missing key throws and discards
				// the whole list, not just that clip.
				clips[i] = new Clip(c.getString("begin"), c.getString("end"), c.getInt("size"), c.getString("type"));
			}
		}
		catch(JSONException e) {
			// Malformed response yields no clips
			clips = null;
		}
		
		return clips;
	}
	public Bitmap getImage(String height, String width) {
		// Set up the request to the server
		String requestUrl = getBaseURL() + "/media?accept=image/jpeg&width=" + width + "&height=" + height;
		// An empty height or width drops both size parameters, so the request carries no size at
		// all; a null argument would throw here.
		if (height.length() == 0 || width.length() == 0)
			requestUrl = getBaseURL() + "/media?accept=image/jpeg";
		int timeout_connection = 10000;
		int timeout_socket = 10000;

		HttpClient client = null;
		if(server.getSecure()) {
			// HTTPS request
			client = HttpClientFactory.getSecureInstance(
				server.getHostAddress(),
				Integer.parseInt(server.getHostPort()),
				CVServer.trustedCertificateStore,
				timeout_connection,
				timeout_socket
			);
		}
		else {
			// Http request
			client = HttpClientFactory.getInstance(timeout_connection, timeout_socket);
		}
				
		HttpGet get = HttpGetRequestFactory.getInstance(requestUrl, server.username, server.password);
		
		// Either factory may hand back null, in which case nothing is sent and null is returned.
		if(client == null || get == null) return null;
		
		// Send the request
		Bitmap bmp = null;
		try {
			HttpResponse response = client.execute(get); 
			final StatusLine status = response.getStatusLine();
            // Any status other than 200 returns null without reading the body.
            if (status.getStatusCode() != 200) {
                return null;
            }

            // Pull content stream from response
            final HttpEntity entity = response.getEntity();

            byte[] jpeg = EntityUtils.toByteArray(entity);
            // BitmapFactory returns null for bytes it cannot decode, so a body that is not an
            // image also ends as null.
            bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		}
		catch(Exception e) {
			// Network and decode failures are reported, and bmp stays null.
			ErrorHandler.handleError(1, e, "Camera.java", 187);
		}
		
		return bmp;
	}
	public String getSnapshotURL(final int width, final int height) {
		// Build and return a URL for the view
		return getBaseURL() + "/media?accept=image/jpeg&width=" + width + "&height=" + height;
	}
	public String getStreamURL(final String contentType, final String height, final String width, final int fps, final int quality) {
		// Returns a path relative to the server rather than a full URL. For example, height "240",
		// width "320", fps 10 and quality 45 give
		// .../media?accept=<type>&width=320&height=240&fps=10&quality=45, with width placed first
		// although it is the later parameter.
		return server.getRelativeBaseRequest() + getRelativeBaseRequest() + "/media?accept=" + contentType + "&width=" + width + "&height=" + height + "&fps=" + fps + "&quality=" + quality;
	}
	public String getRecordedStreamURL(final String contentType, final String height, final String width, final String start, final String stop, final int fps, final int quality) {
		// Same as getStreamURL with start and stop appended; all values go into the query exactly
		// as given, without encoding.
		return server.getRelativeBaseRequest() + getRelativeBaseRequest() + "/media?accept=" + contentType + "&width=" + width + "&height=" + height + "&fps=" + fps + "&quality=" + quality + "&start=" + start + "&stop=" + stop;
	}
	public void setLightValue(final int lightValue) {
		// Set up the request to the server
		final String requestUrl = getBaseURL() + "/light?lightvalue=" + lightValue;
		int timeout_connection = 5000;
		int timeout_socket = 3000;
		
		HttpClient client = null;
		if(server.getSecure()) {
			// HTTPS request
			client = HttpClientFactory.getSecureInstance(
				server.getHostAddress(),
				Integer.parseInt(server.getHostPort()),
				CVServer.trustedCertificateStore,
				timeout_connection,
				timeout_socket
			);
		}
		else {
			// Http request
			client = HttpClientFactory.getInstance(timeout_connection, timeout_socket);
		}
				
		HttpPut put = new HttpPut(requestUrl);
		// Headers are set by hand here rather than through HttpGetRequestFactory, using the
		// precomputed authString.
		put.setHeader("Authorization", authString);
		put.setHeader("Client", "Android");
		put.setHeader("User-Agent", TouchViewMobile.getUserAgentHeaderValue());
		
		// Send the request
		try {
			client.execute(put); 
		}
		catch(Exception e) {
			ErrorHandler.handleError(1, e, "Camera.java", 290);
		}
	}
	/**
	 * Queued, not sent: the call returns at once and the worker later sends a position= request.
	 */
	public void seekToDate(String date) {
		// Turn the request into the required string format
		RecordedMediaRequest req = new RecordedMediaRequest(date);
		sendRequest(req);
	}
	public void sendRecordedMediaAction(PlaybackAction action) {
		// Turn the request into the required string format
		RecordedMediaRequest req = new RecordedMediaRequest(action);
		sendRequest(req);
	}
	public void setPlaybackSpeed(PlaybackSpeed speed) {
		// Turn the request into the required string format
		RecordedMediaRequest req = new RecordedMediaRequest(speed);
		sendRequest(req);
	}
	
	
	/*** PUBLIC ACCESSOR METHODS ***/
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getState() {
		return state;
	}
	public boolean getIsPTZ() {
		return isPTZ;
	}
	public boolean getIsAudio() {
		return isAudio;
	}
	public boolean getLightAvailable() {
		return lightAvailable;
	}
	public CVServer getServer() {
		return server;
	}
	public String getAuthString() {
		return authString;
	}
	
	/**
	 * permissions is a bit mask with 0x01 live, 0x02 playback, 0x08 snapshot, 0x10 quicktrack,
	 * 0x20 light and 0x40 audio; 0x04 is tested by none of these methods. For example, 0x0B grants
	 * live, playback and snapshot.
	 */
	public boolean hasPermissionLive() {
		return ((permissions & 0x01) != 0);
	}
	public boolean hasPermissionPlayback() {
		return ((permissions & 0x02) != 0);
	}
	public boolean hasPermissionSnapshot() {
		return ((permissions & 0x08) != 0);
	}
	public boolean hasPermissionQuicktrack() {
		return ((permissions & 0x10) != 0);
	}
	public boolean hasPermissionLight() {
		return ((permissions & 0x20) != 0);
	}
	public boolean hasPermissionAudio() {
		return ((permissions & 0x40) != 0);
	}
	
	
	/*** PROTECTED METHODS ***/
	protected String getBaseURL() {
		// Full URL for requests sent directly from the app; getRelativeBaseRequest alone gives the
		// camera's path segment.
		return server.getBaseUrl() + getRelativeBaseRequest();
	}
	
	protected String getRelativeBaseRequest() {
		return "/cameras/" + this.id;
	}

	
	/*** PRIVATE METHODS ***/
	private String getClipsJSON(final String start, final String stop, final String categories) {
		// build request
		final String reqUrl = getBaseURL() + "/clips?accept=application/json";
		// Asks for at most 100 clips; start, stop and categories are inserted without encoding.
		final String url = reqUrl + "&start=" + start + "&stop=" + stop + "&categories=" + categories + "&limit=100";
		final HttpClient client;
		if(server.getSecure()) {
			client = HttpClientFactory.getSecureInstance(
				server.getHostAddress(), 
				Integer.parseInt(server.getHostPort()), 
				CVServer.trustedCertificateStore,
				10000,
				20000
			);
		}
		else {
			client = HttpClientFactory.getInstance(10000, 20000);
		}
		final HttpGet get = HttpGetRequestFactory.getInstance(url, server.getUsername(), server.getPassword());
		
		if(client == null || get == null) return null;
		
		// Send the request and get the response
		HttpResponse res;
		StatusLine statusLine;
		int statusCode = 0;
		String json = null;
		
		try {
			res = client.execute(get);
			statusLine = res.getStatusLine();
			statusCode = statusLine.getStatusCode();
		}
		catch(ClientProtocolException e) {
			// Transport failures are reported and return null, which getClips passes on as null.
			ErrorHandler.handleError(1, e, "Camera.java", 144);
			return null;
		}
		catch(IOException e) {
			ErrorHandler.handleError(1, e, "Camera.java", 147);
			return null;
		}
		
		try {
			// Only a 404 is mapped to null. Every other status, including other errors, returns
			// its body, which getClips rejects unless it starts with '{'.
			if(statusCode == 404) json = null;
			else json = EntityUtils.toString(res.getEntity());
		}
		catch(ParseException e) { }
		catch(IOException e) { }
		
		return json;
	}
	
	private void sendRequest(RecordedMediaRequest req) {
		if(recordedMediaRequests == null) {
			recordedMediaRequests = new RequestQueue<RecordedMediaRequest>();
		}
		// The request is queued before the flag is checked. A worker about to exit then either
		// sees it through requestsWaiting or has already cleared the flag, so a new worker is
		// started.
		recordedMediaRequests.add(req);
		
		// Checking and setting the flag under one lock means at most one worker is started while
		// the flag is true.
		synchronized(this) {
			if(!requestThreadRunning) {
				RecordedMediaRequestThread requestThread = new RecordedMediaRequestThread();
				requestThread.start();
				requestThreadRunning = true;
			}
		}
	}

	
	/*** PRIVATE CLASSES ***/
	private class RecordedMediaRequest {
		/**
		 * Chooses which query getURL builds; the seek and speed constructors fix it, so only those
		 * requests carry a timestamp or a playbackSpeed.
		 */
		private final PlaybackAction action;
		private String timestamp;
		private PlaybackSpeed playbackSpeed;
		
		/** Playback action constructor
		 */
		public RecordedMediaRequest(PlaybackAction action) {
			this.action = action;
		}
		
		/** Seek constructor
		 */
		public RecordedMediaRequest(String timestamp) {
			this.timestamp = timestamp;
			this.action = PlaybackAction.PlaybackActionSeek; 
		}
		
		/** Change playback speed constructor
		 */
		public RecordedMediaRequest(PlaybackSpeed playbackSpeed) {
			this.playbackSpeed = playbackSpeed;
			this.action = PlaybackAction.PlaybackActionChangeSpeed;
		}
		
		/**
		 * Gives the path appended to the camera's base URL. For example, pause gives
		 * /media?action=pause, PlaybackSpeed150 gives /media?speed=1.5, and a seek gives
		 * /media?position= followed by the timestamp as given.
		 */
		public String getURL() {
			String url = "/media?";
			switch(action) {
				case PlaybackActionChangeSpeed:
					url += getPlaybackSpeedString();
					break;
				case PlaybackActionSeek:
					url += getSeekString();
					break;
				default:
					url += getPlaybackActionString();
					break;
			}
			return url;
		}
		
		private String getPlaybackActionString() {
			String actionString = "action=";
			
			switch(action) {
				case PlaybackActionFirst:
					actionString += "first";
					break;
				case PlaybackActionStepBack:
					actionString += "back";
					break;
				case PlaybackActionPause:
					actionString += "pause";
					break;
				case PlaybackActionPlay:
					actionString += "play";
					break;
				case PlaybackActionStepForward:
					actionString += "forward";
					break;
				case PlaybackActionLast:
					actionString += "last";
					break;
				default:
					actionString = null;
			}
			return actionString;
		}
		
		private String getPlaybackSpeedString() {
			String speedString = "speed=";
			
			switch(playbackSpeed) {
				case PlaybackSpeed400:
					speedString += "4.0";
					break;
				case PlaybackSpeed200:
					speedString += "2.0";
					break;
				case PlaybackSpeed150:
					speedString += "1.5";
					break;
				case PlaybackSpeed100:
					speedString += "1.0";
					break;
				case PlaybackSpeed50:
					speedString += "0.5";
					break;
				default:
					speedString = null;
			}
			return speedString;
		}
		
		private String getSeekString() {
			return "position=" + timestamp;
		}
	}
	
	/**
	 * Sends queued requests one at a time in the order poll returns them, each with a client
	 * obtained for that request; a failed send is reported and the next request is tried.
	 */
	private class RecordedMediaRequestThread extends Thread {

		@Override
		public void run() {
			// The loop ends only through requestsWaiting, which also clears the running flag so
			// that sendRequest will start a new worker.
			while(requestsWaiting()) {
				RecordedMediaRequest req = recordedMediaRequests.poll();
				// A null from poll is skipped.
				if(req != null && req.getURL() != null) {
					// Get the base URL
					final String url = getBaseURL() + req.getURL();
					Log.i("recorded media request", url);
					
					// Set up the request to the server
					HttpClient client = null;
					int timeout_connection = 5000;
					int timeout_socket = 3000;
					
					if(server.getSecure()) {
						// HTTPS request
						client = HttpClientFactory.getSecureInstance(
							server.getHostAddress(),
							Integer.parseInt(server.getHostPort()),
							CVServer.trustedCertificateStore,
							timeout_connection,
							timeout_socket
						);
					}
					else {
						// Http request
						client = HttpClientFactory.getInstance(timeout_connection, timeout_socket);
					}
							
					HttpGet get = HttpGetRequestFactory.getInstance(url, server.getUsername(), server.getPassword());
					// Send the request
					try {
						// The app-wide stream cookie is read when the request is sent, not when it
						// was queued.
						get.setHeader("Cookie", "stream=" + TouchViewMobile.streamCookie);
						client.execute(get);
					}
					catch(Exception e) {
						ErrorHandler.handleError(1, e, "Camera.java", 356);
					}
				}
			}
		}
		
	}

	/**
	 * Clears the running flag under the lock sendRequest checks it with, so a request queued just
	 * as the worker finishes starts a new worker instead of waiting forever.
	 */
	private synchronized boolean requestsWaiting() {
		requestThreadRunning = recordedMediaRequests != null && !recordedMediaRequests.isEmpty();
		return requestThreadRunning;
	}
}

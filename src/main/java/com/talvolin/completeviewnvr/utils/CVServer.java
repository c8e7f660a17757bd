/*
 * Holds one recording server that is reached over HTTP or HTTPS, either directly or as a child
 * behind a proxy parent. connect fetches the camera listing with getJSON and parses it with
 * convertJSONToCVServer, which fills in the name, license, version and camera map through
 * convertJsonNodeToCamera, and then records whether the attempt failed. refreshServerSettings
 * wraps connect with a reconnect delay that doubles after each failure. Certificate failures
 * raised during the HTTPS handshake are kept in failedCertificate and certificateValidity for
 * callers to inspect. The static trustedCertificateStore is shared by every instance, both for the
 * HTTP client and for raw sockets.
 */
package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.CertificateValidity;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("UseSparseArrays")
public class CVServer 
{
	/**
	 * Shared by all instances and read at each secure request and in getSocket, so replacing it
	 * affects every server's next connection.
	 */
	public static KeyStore trustedCertificateStore;
	
	/**
	 * -1 means no stored id yet; friendly names are only persisted when the id is above zero.
	 */
	protected long serverId = -1;
	protected String username, password, name, address, json, license, version;
	protected CVServerType serverType;
	protected boolean licenseError = false, authError = false, supportsDPTZPlayback = false;
	protected int connDelay; /* Millisecond count of how long to wait to reconnect after the previous attempt fails. */
	/**
	 * Keyed by camera id and rebuilt on each parse that reaches the camera list; null until the
	 * first such parse.
	 */
	private Map<Integer, Camera> cameras;

	/**
	 * Result of the latest connect; a child server's parse checks the parent's flag before
	 * touching names.
	 */
	private boolean isValid = false;
	private CVProxyServer parent = null;
	protected boolean secure;

	private String hostAddress;
	private String hostPort;

	/**
	 * Set by getJSON: reset to Unknown with failedCertificate null after any request that returns
	 * a response, and set from the handshake exception's cause when that cause is a certificate
	 * exception.
	 */
	private CertificateValidity certificateValidity;
	private X509Certificate failedCertificate;
	/**
	 * Drives the OFFLINE suffix in getDisplayName.
	 */
	protected boolean lastConnectionAttemptFailed;

	public CVServer(String hostAddress, String hostPort, String username, String password, boolean secure, CVProxyServer parent, long serverId)
	{
		this.hostAddress = hostAddress;
		this.hostPort = hostPort;
		this.username = username;
		this.password = password;
		this.secure = secure;
		this.parent = parent;
		this.serverId = serverId;
		
		// First reconnect wait of six seconds, which refreshServerSettings doubles after each
		// failure.
		this.connDelay = 6000;

		this.lastConnectionAttemptFailed = false;

		// The server type depends only on whether a proxy parent was given.
		if(parent == null)
			serverType = CVServerType.Server;
		else
			serverType = CVServerType.ChildServer;
	}
	
	public CVServer(String hostAddress, String hostPort, String username, String password, boolean secure)
	{
		this(hostAddress, hostPort, username, password, secure, -1);
	}

	public CVServer(String hostAddress, String hostPort, String username, String password, boolean secure, long serverId)
	{
		this(hostAddress, hostPort, username, password, secure, null, serverId);
	}
	
	public static int compareVersions(String ver1, String ver2)
	{
		if(ver1 == null) return -1;
		else if(ver2 == null) return 1;
		
		String[] ver1Split = ver1.split("\\.");
		String[] ver2Split = ver2.split("\\.");
		
		int val1;
		int val2;
		
		// Parts past the shorter version are not compared.
		for(int i = 0; i < ver1Split.length && i < ver2Split.length; i++)
		{
			val1 = Integer.parseInt(ver1Split[i]);
			val2 = Integer.parseInt(ver2Split[i]);
			
			if(val1 < val2) return -1;
			else if(val1 > val2) return 1;
		}
		
		return 0;
	}
	
	/**
	 * Looks up direct servers first, then proxies. When the camera carries a child id above -1 and
	 * the proxy has a child map, the child is returned; otherwise the proxy itself is returned,
	 * which is null if neither map has the id.
	 */
	public static CVServer getServerFromCameraInfo(CameraInfo cameraInfo, TouchViewMobile application)
	{
		CVServer server = application.servers.get(cameraInfo.getServerId());
		
		if(server == null)
		{
			CVProxyServer proxy = application.proxyServers.get(cameraInfo.getServerId());
			
			// If the camera was found on a child server. 
			if(cameraInfo.getChildServerId() > -1 && proxy != null && proxy.servers != null)
				server = proxy.servers.get(cameraInfo.getChildServerId());
			else
				server = proxy;
		}
		
		return server;
	}

	public boolean connect()
	{
		// Does network I/O on the calling thread; the raw text is held in the field only while it
		// is parsed.
		json = getJSON();

		if(json == null)
			isValid = false;
		else
		{
			isValid = convertJSONToCVServer(json);
			json = null; // we're done with json, freeing up memory.
		}

		// Also cleared on success, so getDisplayName drops the OFFLINE suffix after a reconnect.
		lastConnectionAttemptFailed = !isValid;
		
		return isValid;
	}

	public void refreshServerSettings()
	{
		// On failure the caller is blocked for connDelay before the delay grows.
		if(! connect())
		{
			/*
			 * Wait for a short time before trying to connect again.
			 */
			try { Thread.sleep(connDelay); } catch(Exception e) { }
			
			// Successive waits are 6, 12, 24, 48, 96 and 192 seconds; the next doubling, 384
			// seconds, is capped to 300, so no wait exceeds five minutes.
			connDelay *= 2;

			if(connDelay >= 5 * 60 * 1000) /* If we haven't been able to connect after 5 minutes. */
				connDelay = 5 * 60 * 1000; // Keep the delay at 5 minutes.
		}
		else
			connDelay = 6000; // A good connection starts the next backoff from the beginning.
	}

	/**
	 * @param json The string representation of a JSON object.
	 * @return True if the conversion was completed, false otherwise.
	 */
	@SuppressWarnings("unchecked")
	protected boolean convertJSONToCVServer(String json)
	{
		JSONObject serverInfo;
		JSONArray cameras, servers;
		boolean success = true;
		
		try
		{
			// Only text that begins with an opening brace is parsed; any other body returns false
			// without changing any field.
			if(json.indexOf("{") != 0)
				success = false;
			else
			{
				JSONTokener jsonParser = new JSONTokener(json);
			
				serverInfo = (JSONObject)jsonParser.nextValue();
				// Only the first entry of the servers array is read. A missing servers, cameras,
				// address or name key throws JSONException, and the call then returns false with
				// the previous camera map left in place.
				servers = serverInfo.getJSONArray("servers");
				
				serverInfo = servers.getJSONObject(0);
				
				cameras = serverInfo.getJSONArray("cameras");
				
				address = serverInfo.getString("address");
				String friendlyName = serverInfo.getString("name");
				ServerDataSource serverDataSource = ServerDataSource.getInstance();
				
				// If the server is directly managed by the user. 
				if(this.parent == null)
				{
					// A directly managed server takes the server-reported name whenever it
					// differs, and saves it only when the server has a stored id.
					if(friendlyName != null && !friendlyName.equals(name))
					{
						if(serverId > 0L)
							serverDataSource.saveServerFriendlyName(serverId, friendlyName);
						
						this.name = friendlyName;
					}
				}
				else
				{
					// If we haven't received proxy user information from the server yet, don't update anything. 
					if(parent.isValid())
					{	
						// If a user configured display name for the child server is registered, always use that. 
						ProxyUser user = parent.getUser();
						// A user-set display name for this child keeps the server's name from
						// being applied; the current name, changed or not, is still saved under
						// the parent's id.
						String displayName = user.getServerDisplayNames().get(serverId);
						if(displayName == null && friendlyName != null && !friendlyName.equals(name))
							this.name = friendlyName;

						if(parent.getServerId() > 0L)
							serverDataSource.saveChildServerFriendlyName(parent.getServerId(), serverId, this.name);
					}
				}
				
				// Optional keys fall back to false or null instead of failing the whole parse.
				try { this.supportsDPTZPlayback = serverInfo.getBoolean("dptzPlayback"); }
				catch(JSONException e)
				{
					this.supportsDPTZPlayback = false;
				}
				
				try { this.license = serverInfo.getString("license"); }
				catch(JSONException e) 
				{
					this.license = null;
				}
				
				if(serverInfo.has("product"))
				{
					JSONObject productInfo = serverInfo.getJSONObject("product");
					this.version = productInfo.getString("version");
				}
				else this.version = null;
				
				int numCameras = cameras.length();
				// A fresh map replaces the old one, so cameras the server no longer lists
				// disappear, and a duplicate id keeps the last entry.
				this.cameras = new HashMap<Integer, Camera>();
				
				for(int i = 0; i < numCameras; i++)
				{
					Camera cam = convertJsonNodeToCamera(cameras.getJSONObject(i)); 
					// An entry missing a required field gives null and is left out.
					if(cam != null)
						this.cameras.put(cam.getId(), cam);
				}
			}
		}
		catch (JSONException je)
		{
			success = false;
		}
		
		return success;
	}
	

	/**
	 * Make a request to the server to get the JSON data.
	 * @return Return the body of the HTTP response as a String, null if there was an error or the request was forbidden.
	 */
	protected String getJSON()
	{
		// For a child server, getRelativeBaseRequest inserts /servers/ and the child id before the
		// camera listing request.
		String url = getBaseUrl() + getInitRequest();
		String result = null;
		HttpEntity resEntityGet;
		HttpResponse responseGet = null;
		HttpClient httpClient;

		if(secure)
			httpClient = HttpClientFactory.getSecureInstance(hostAddress, Integer.parseInt(hostPort), CVServer.trustedCertificateStore, 3000, 13000);
		else
			httpClient = HttpClientFactory.getInstance(3000, 13000);

		HttpGet req = HttpGetRequestFactory.getInstance(url, username, password);

		// A null from either factory returns null and leaves the certificate state unchanged.
		if(httpClient == null || req == null) return null;

		try
		{
			responseGet = httpClient.execute(req);
			// A completed exchange, whatever its status, clears any earlier certificate failure.
			failedCertificate = null;
			certificateValidity = CertificateValidity.Unknown;
		}
		catch (SSLHandshakeException e)
		{
			Throwable cause = e.getCause();
			
			// The certificate is kept for getFailedCertificate and hasCertificateError, and
			// responseGet stays null on every handshake failure. A certificate exception type not
			// listed below leaves certificateValidity at its previous value.
			if(cause instanceof MyCertificateException)
			{
				MyCertificateException certException = (MyCertificateException)e.getCause();
				failedCertificate = certException.getCertificate();

				if(certException instanceof MyCertificateInvalidCommonNameException)
					certificateValidity = CertificateValidity.InvalidCommonName;
				else if(certException instanceof MyCertPathValidatorException)
					certificateValidity = CertificateValidity.Untrusted;
				else if(certException instanceof MyCertificateNotYetValidException)
					certificateValidity = CertificateValidity.ValidityPeriodNotBegun;
				else if(certException instanceof MyCertificateExpiredException)
					certificateValidity = CertificateValidity.ValidityPeriodExpired;
			}
			else
				responseGet = null;
		}
		catch(Exception e)
		{	
			responseGet = null;
		}

		if(responseGet != null)
		{
			// A 403 sets the authentication error and yields null, so connect fails. Other
			// statuses, error codes included, return their body and leave it to the parser to
			// reject.
			if(responseGet.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)
				this.authError = true;
			else
			{
				resEntityGet = responseGet.getEntity();
				if (resEntityGet != null)
				{
					try { result = EntityUtils.toString(resEntityGet); }
					catch (IOException e) { result = null; /* Couldn't get the bytes from the connection. */ }
					catch (ParseException pe) { result = null; /* Couldn't parse the string properly. */ }
				}
			}		
		}

		return result;		
	}
	

	private Camera convertJsonNodeToCamera(JSONObject cameraNode)
	{
		// Returns null when id, name or state is missing or any typed getter fails, so one bad
		// entry does not abort the whole list.
		Camera camera = null;
		
		try
		{
			int id = cameraNode.getInt("id");
			String name = cameraNode.getString("name");
			String state = cameraNode.getString("state");
			// The ptz key's presence alone selects the PTZCamera branch; a ptz value that is not
			// an object then makes the entry null.
			boolean isPTZ = cameraNode.has("ptz");
			JSONObject permissionsNode;
			boolean audio = false;
			boolean lightAvailable = false;
			boolean disableStreamProcessing = false;
			String ipStreamType = "mjpeg"; // Default to mjpeg. 
			
			// Bits: live 0x01, recorded 0x02, exportable 0x04, allow_snapshot 0x08,
			// quickTrackCamera 0x10, allow_light_control 0x20, audio 0x40. Example: live and
			// recorded true with no audio key gives 0x01|0x02|0x40 = 0x43. A camera with no
			// permissions object gets 0, so it has no audio bit either.
			int permissions = 0;
			
			if(cameraNode.has("permissions"))
			{
				permissionsNode = cameraNode.getJSONObject("permissions");
			
				if(permissionsNode.has("live") && permissionsNode.getBoolean("live"))
					permissions |= 0x01;
				
				if(permissionsNode.has("recorded") && permissionsNode.getBoolean("recorded"))
					permissions |= 0x02;
				
				if(permissionsNode.has("exportable") && permissionsNode.getBoolean("exportable"))
					permissions |= 0x04;
				
				if(permissionsNode.has("allow_snapshot") && permissionsNode.getBoolean("allow_snapshot"))
					permissions |= 0x08;
				
				if(permissionsNode.has("quickTrackCamera") && permissionsNode.getBoolean("quickTrackCamera"))
					permissions |= 0x10;
				
				if(permissionsNode.has("allow_light_control") && permissionsNode.getBoolean("allow_light_control"))
					permissions |= 0x20;
				
				if((permissionsNode.has("audio") && permissionsNode.getBoolean("audio")) || (! permissionsNode.has("audio")))
					permissions |= 0x40; /* Audio is allowed by default when the server doesn't report it. */
			}
			
			if(cameraNode.has("audioEnabled") && cameraNode.getBoolean("audioEnabled"))
				audio = true;
			
			if(cameraNode.has("disableStreamProcessing") && cameraNode.getBoolean("disableStreamProcessing"))
				disableStreamProcessing = true;
			
			if(cameraNode.has("ipStreamType"))
				ipStreamType = cameraNode.getString("ipStreamType");
			
			if(cameraNode.has("lightAvailable") && cameraNode.getBoolean("lightAvailable"))
				lightAvailable = true;
			
			if(! isPTZ)
				camera = new Camera(this, id, name, state, isPTZ, audio, lightAvailable, disableStreamProcessing, ipStreamType, permissions);
			else
			{
				JSONObject ptzNode = cameraNode.getJSONObject("ptz");
				PtzCapabilities ptzCapabilities;
				int numPresets = 0;
				boolean isDigitalPtz = false;
				JSONArray presetArray;
				String preset;
				String[] presetNames = null;
				
				// A missing preset count or digital flag defaults to 0 or false.
				if(ptzNode.has("presets"))
					numPresets = ptzNode.getInt("presets");
				
				if(ptzNode.has("digital"))
					isDigitalPtz = ptzNode.getBoolean("digital");
				
				// Try to get the preset names. 
				if(ptzNode.has("presetNames"))
				{
					presetArray = ptzNode.getJSONArray("presetNames");
					
					if(presetArray != null || presetArray.length() > 0)
					{
						presetNames = new String[presetArray.length()];
						for(int i = 0; i < presetArray.length(); i++)
						{
							// Each element is turned into text with toString, so a numeric name
							// becomes its decimal string.
							preset = presetArray.get(i).toString();
							
							if(preset == null) preset = "";

							presetNames[i] = preset;
						}
					}
				}
				
				ptzCapabilities = new PtzCapabilities(numPresets, presetNames, isDigitalPtz);
				
				camera = new PTZCamera(this, id, name, state, isPTZ, audio, lightAvailable, disableStreamProcessing, ipStreamType, permissions, ptzCapabilities);
			}
			
		}
		catch(JSONException e)
		{
			camera = null;
		}
		
		return camera;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getHostAddress()
	{
		// A child reports its parent's host and port here, while getBaseUrl, getJSON, getSocket
		// and getCertificateAlias use this object's own fields.
		return this.parent != null ? this.parent.getHostAddress() : this.hostAddress;
	}
	
	public String getHostPort()
	{
		return this.parent != null ? this.parent.getHostPort() : this.hostPort;
	}
	
	public String getUsername()
	{
		return this.username;
	}
	
	public String getPassword()
	{
		return this.password;
	}
	
	public boolean getSecure()
	{
		return this.secure;
	}
	
	public boolean isValid()
	{
		return this.isValid;
	}
	
	public CVProxyServer getParent()
	{
		return this.parent;
	}
	
	public long getServerId()
	{
		return this.serverId;
	}
	
	public void setServerId(long id)
	{
		this.serverId = id;
	}
	
	public Map<Integer, Camera> getCameras()
	{
		return this.cameras;
	}
	
	public String getBaseUrl()
	{
		String url = "";
		
		if(secure)
			url += "https";
		else
			url += "http";
		
		url += "://";
		
		url += this.hostAddress + ":" + this.hostPort;

		url += getRelativeBaseRequest();
		
		return url;
	}
	
	/**
	 * @return The part of the request that appears before the command being issued. 
	 */
	public String getRelativeBaseRequest()
	{
		String req = "";
		
		if(this.parent != null)
			req = "/servers/" + this.serverId;

		return req;
	}
	
	public Socket getSocket() 
		throws 
			NoSuchAlgorithmException,
			KeyStoreException,
			KeyManagementException,
			UnrecoverableKeyException,
			IOException
	{
		Socket socket;
		
		// A secure socket wraps the first trust manager built from trustedCertificateStore in
		// HTTPSTrustManager together with this host address; a plain socket is returned
		// unconnected.
		if(this.getSecure())
		{
			TrustManagerFactory customTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			customTmf.init(CVServer.trustedCertificateStore);
			X509TrustManager trusted = (X509TrustManager)customTmf.getTrustManagers()[0];
			HTTPSTrustManager trustManager = new HTTPSTrustManager(trusted, this.hostAddress);
			
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { trustManager }, null);
			SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
			socket = ssf.createSocket();
		}
		else
			socket = new Socket();
		
		return socket;
	}
	
	public X509Certificate getFailedCertificate() 
	{
		return failedCertificate;
	}

	public CertificateValidity getCertificateValidity()
	{
		return certificateValidity;
	}
	
	public boolean meetsMinimumTouchViewRequirements()
	{
		return meetsVersionRequirements("3.8.1.0");
	}
	
	public boolean meetsVersionRequirements(String reqVersion)
	{
		return (this.version != null && compareVersions(this.version, reqVersion) >= 0);
	}

	public boolean meetsMinimumLicenseRequirements()
	{
		// Only child servers are checked; a directly managed server always passes.
		return this.parent == null || (this.license != null && ("enterprise".equals(this.license) || "trial".equals(this.license) || "cloud".equals(this.license)));
	}
	
	public boolean hasAuthenticationError()
	{
		return this.authError;
	}
	
	public boolean hasCertificateError()
	{
		return this.failedCertificate != null;
	}
	
	public boolean supportsDPTZInPlayback() {
		return supportsDPTZPlayback;
	}
	
	protected String getInitRequest()
	{
		return "/cameras?accept=application/json";
	}
	
	public CVServerType getServerType()
	{
		return this.serverType;
	}
	
	public String getCertificateAlias()
	{
		// Built from this object's own host and port, even for a child server.
		return hostAddress + ":" + hostPort;
	}
	
	public String getDisplayName()
	{
		// A failed last attempt appends the suffix, so Lobby becomes Lobby (OFFLINE); a null or
		// empty name is replaced by plain OFFLINE.
		String displayName = name;
	
		if(lastConnectionAttemptFailed)
			displayName += " (OFFLINE)";
		
		if(name == null || name.length() == 0)
			displayName = "OFFLINE";
		
		return displayName;
	}

	public boolean getLastConnectionAttemptFailed() {
		return lastConnectionAttemptFailed;
	}
	
	/**
	 * @return A string representation of this CVServer.
	 */
	@Override
	public String toString()
	{
		// Uses the display name, so the text reflects the last connection result.
		return this.getDisplayName();
	}
}

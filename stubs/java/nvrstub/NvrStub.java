/*
 * A stand-in for the NVR server, not the real product: a small HTTP server on loopback that lets
 * the app's own client code run here. It answers what that code sends (camera lists, JPEG
 * snapshots, MJPEG and mu-law streams, recorded playback and its controls, clip search, PTZ moves,
 * presets and light) from state it keeps, as a direct server, as a proxy in front of child
 * servers, and over HTTPS with a good, a wrongly named and an expired self-signed certificate.
 */
package nvrstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

public final class NvrStub {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** An account for which the direct server reports a version below 3.8.1.0. */
	public static final String LEGACY_USER = "legacy", LEGACY_PASSWORD = "legacy";
	/** An account that the proxy lets see child server 1 only: child 2 answers it with 403. */
	public static final String LIMITED_USER = "limited", LIMITED_PASSWORD = "limited";
	static final String VERSION = "4.6.2.0", OLD_VERSION = "3.7.0.0";

	private final String user, password;
	private final boolean oldVersion;
	final Site direct = new Site(0, "Stand-in NVR", true,
			"1|Lobby|online|lresga|AL|0",
			"2|Parking PTZ|online|lresga|P|4",
			"3|Warehouse|online|lres|D|3",
			"4|Loading Dock|offline|lresa||0",
			"5|Back Door|online|l|AL|0");
	final Map<Long, Site> children = new LinkedHashMap<>();
	final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger nextConnection = new AtomicInteger(1);
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final List<String> playbackControls = Collections.synchronizedList(new ArrayList<>());
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final int[] ports = new int[5];

	private NvrStub(String bind, int[] wanted, String user, String password, boolean oldVersion) throws IOException {
		this.user = user;
		this.password = password;
		this.oldVersion = oldVersion;
		children.put(1L, new Site(1, "North Site", true,
				"1|Gate PTZ|online|lresga|P|3",
				"2|Yard|online|lresga|AL|0",
				"3|Shed|offline|lres||0"));
		children.put(2L, new Site(2, "South Site", false,
				"1|Entrance|online|lresga|A|0",
				"2|Hall|online|lres|D|2"));
		InetAddress address = InetAddress.getByName(bind);
		if (!address.isLoopbackAddress()) throw new IOException("the stand-in listens on loopback only, not " + bind);
		SSLServerSocketFactory[] tls;
		try {
			tls = Tls.factories();
		}
		catch (Exception e) {
			throw new IOException("cannot make the certificates", e);
		}
		try {
			for (int i = 0; i < 5; i++) {
				ServerSocket socket = i < 2 ? new ServerSocket(wanted[i], 50, address) : tls[i - 2].createServerSocket(wanted[i], 50, address);
				listeners.add(socket);
				ports[i] = socket.getLocalPort();
				boolean proxy = i == 1;
				Thread accept = new Thread(() -> accept(socket, proxy), "nvr-stand-in-" + socket.getLocalPort());
				accept.setDaemon(true);
				accept.start();
			}
		}
		catch (IOException e) {
			stop();
			throw e;
		}
	}

	/** Starts on free loopback ports with the account demo/demo, for tests. */
	public static NvrStub start() throws IOException {
		return start(0, 0, 0, 0, 0);
	}

	/** Starts on the given loopback ports (0 picks a free one) with the account demo/demo. */
	public static NvrStub start(int httpPort, int proxyPort, int httpsPort, int wrongNamePort, int expiredPort) throws IOException {
		return new NvrStub("127.0.0.1", new int[] { httpPort, proxyPort, httpsPort, wrongNamePort, expiredPort }, "demo", "demo", false);
	}

	public static void main(String[] args) throws Exception {
		String bind = "127.0.0.1", user = "demo", password = "demo";
		int[] ports = { 8080, 4260, 8443, 8444, 8445 };
		List<String> portOptions = List.of("--http", "--proxy", "--https", "--https-wrong-name", "--https-expired");
		boolean old = false;
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equals("--old-version")) old = true;
			else if (i + 1 >= args.length) usage();
			else if (option.equals("--bind")) bind = args[++i];
			else if (option.equals("--user")) user = args[++i];
			else if (option.equals("--password")) password = args[++i];
			else if (portOptions.contains(option)) ports[portOptions.indexOf(option)] = Integer.parseInt(args[++i]);
			else usage();
		}
		NvrStub stub = new NvrStub(bind, ports, user, password, old);
		System.out.println("NVR server stand-in (not the real product) on " + bind + ":");
		System.out.println("  direct server  http://" + bind + ":" + stub.getHttpPort() + " (version " + (old ? OLD_VERSION : VERSION) + ")");
		System.out.println("  proxy          http://" + bind + ":" + stub.getProxyPort() + " (child servers 1 and 2)");
		System.out.println("  direct server  https://" + bind + ":" + stub.getHttpsPort() + " (self-signed certificate for localhost)");
		System.out.println("  direct server  https://" + bind + ":" + stub.getWrongNamePort() + " (certificate with a wrong name)");
		System.out.println("  direct server  https://" + bind + ":" + stub.getExpiredPort() + " (expired certificate)");
		System.out.println("  accounts " + user + "/" + password + ", " + LEGACY_USER + "/" + LEGACY_PASSWORD + " (old version), "
				+ LIMITED_USER + "/" + LIMITED_PASSWORD + " (proxy: child 1 only)");
		new CountDownLatch(1).await();
	}

	private static void usage() {
		System.err.println("usage: nvrstub.NvrStub [--bind 127.0.0.1] [--http 8080] [--proxy 4260] [--https 8443]"
				+ " [--https-wrong-name 8444] [--https-expired 8445] [--user demo] [--password demo] [--old-version]");
		System.exit(2);
	}

	/** Closes the listeners and every open connection. */
	public void stop() {
		for (ServerSocket socket : listeners)
			close(socket);
		for (Socket socket : clients)
			close(socket);
		for (Session s : sessions.values())
			s.wake();
	}

	public int getHttpPort() {
		return ports[0];
	}

	public int getProxyPort() {
		return ports[1];
	}

	public int getHttpsPort() {
		return ports[2];
	}

	public int getWrongNamePort() {
		return ports[3];
	}

	public int getExpiredPort() {
		return ports[4];
	}

	/** Pan and tilt in degrees, zoom in percent, of a camera; server 0 is the direct server, 1 and 2 the proxy's children. */
	public double[] getPtzPosition(long server, int camera) {
		return cam(server, camera).position();
	}

	/** The query of the last move or go-to-preset request of a camera, or null. */
	public String getLastPtzMove(long server, int camera) {
		return cam(server, camera).lastMove();
	}

	public List<String> getPresetNames(long server, int camera) {
		return List.of(cam(server, camera).presetNames());
	}

	public int getLightValue(long server, int camera) {
		return cam(server, camera).lightValue();
	}

	/** The queries of the recorded-stream controls accepted (action=..., speed=..., position=...), in order. */
	public List<String> getPlaybackControls() {
		return new ArrayList<>(playbackControls);
	}

	/** "METHOD target" of every request received, in order. */
	public List<String> getRequestLog() {
		return new ArrayList<>(requests);
	}

	private Cam cam(long server, int camera) {
		Site site = server == 0 ? direct : children.get(server);
		if (site == null || !site.cams.containsKey(camera)) throw new IllegalArgumentException("no camera " + server + "/" + camera);
		return site.cams.get(camera);
	}

	private void accept(ServerSocket listener, boolean proxy) {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				clients.add(socket);
				Thread thread = new Thread(new Handler(this, socket, proxy), "nvr-stand-in-client");
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e) {
				// closed by stop, or a failed accept: go on while the listener is open
			}
		}
	}

	void closed(Socket socket) {
		clients.remove(socket);
		close(socket);
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		}
		catch (IOException e) {
			// already closed
		}
	}

	void log(String request) {
		requests.add(request);
	}

	void playback(String query) {
		playbackControls.add(query);
	}

	/** The user name of a Basic authorization header with a known account and password, or null. */
	String login(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) return null;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		for (String account : new String[] { user + ":" + password, LEGACY_USER + ":" + LEGACY_PASSWORD, LIMITED_USER + ":" + LIMITED_PASSWORD })
			if (account.equals(pair)) return pair.substring(0, pair.indexOf(':'));
		return null;
	}

	boolean allowed(String name, Site child) {
		return !LIMITED_USER.equals(name) || child.id == 1;
	}

	String version(String name, Site site) {
		return site == direct && (oldVersion || LEGACY_USER.equals(name)) ? OLD_VERSION : VERSION;
	}

	/** The answer to the proxy's /servers?accept=application/json for a user. */
	String proxyJson(String name) {
		StringBuilder allowed = new StringBuilder(), servers = new StringBuilder();
		for (Site child : children.values()) {
			if (allowed(name, child)) allowed.append(allowed.length() > 0 ? "," : "").append(child.id);
			servers.append(servers.length() > 0 ? "," : "").append("{\"id\":").append(child.id)
					.append(",\"friendlyName\":").append(Json.q(child.name)).append('}');
		}
		return "{\"proxy\":{\"friendlyName\":\"Stand-in Proxy\",\"product\":{\"version\":\"" + VERSION + "\"}},"
				+ "\"remote_users\":[{\"servers\":[" + allowed + "],\"isDisabled\":false,\"proxyServerDisplayName\":\"\","
				+ "\"serverDisplayNames\":[{\"id\":1,\"displayName\":" + Json.q("North Site (" + name + ")") + "}],"
				+ "\"displayServerDetails\":true,\"customAuthErrorMessage\":"
				+ Json.q("User " + name + " may not use every server of this proxy: ask its administrator.") + "}],"
				+ "\"servers\":[" + servers + "]}";
	}

	/**
	 * The session a stream request joins: the one its cookie names when that is a session of the
	 * same camera and kind (so audio follows its video), else a new one. Null for a bad range.
	 */
	synchronized Session join(Site site, Cam cam, boolean recorded, String start, String stop, int cookie) {
		Session s = sessions.get(cookie);
		if (s != null && s.cam == cam && s.recorded == recorded) {
			s.users++;
			return s;
		}
		long from = Stamp.parse(start), to = Stamp.parse(stop);
		if (recorded && (from < 0 || to <= from)) return null;
		s = new Session(nextConnection.getAndIncrement(), site, cam, from, to, recorded ? Stamp.form(start) : null);
		sessions.put(s.connection, s);
		return s;
	}

	synchronized void leave(Session s) {
		if (--s.users == 0) sessions.remove(s.connection);
	}
}

// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Answers one connection: one request, then the connection closes (streams run until the client leaves). */
final class Handler implements Runnable {
	private static final String[] CLIP_TYPES = { "scheduled", "motion", "alarm" };

	private final NvrStub stub;
	private final Socket socket;
	private final boolean proxy;
	private InputStream in;
	private OutputStream out;
	private String user;
	private boolean answered;

	Handler(NvrStub stub, Socket socket, boolean proxy) {
		this.stub = stub;
		this.socket = socket;
		this.proxy = proxy;
	}

	@Override
	public void run() {
		try {
			socket.setSoTimeout(15000);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			String[] request = readLine().split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(); !line.isEmpty(); line = readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			if (headers.containsKey("content-length"))
				in.skipNBytes(Long.parseLong(headers.get("content-length")));
			if (request.length < 3) {
				send(400, "Bad request line");
				return;
			}
			String target = request[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
			stub.log(request[0] + " " + target);
			user = stub.login(headers.get("authorization"));
			if (user == null) send(403, "Wrong user name or password");
			else route(target, headers.get("cookie"));
		}
		catch (NumberFormatException e) {
			try {
				if (!answered) send(400, "Bad number: " + e.getMessage());
			}
			catch (IOException ignored) {
				// the client has gone
			}
		}
		catch (IOException | InterruptedException e) {
			// the client has gone or the stand-in is stopping
		}
		finally {
			stub.closed(socket);
		}
	}

	private void route(String target, String cookie) throws IOException, InterruptedException {
		int mark = target.indexOf('?');
		String query = mark < 0 ? "" : target.substring(mark + 1);
		Map<String, String> q = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		List<String> path = new ArrayList<>();
		for (String part : (mark < 0 ? target : target.substring(0, mark)).split("/"))
			if (!part.isEmpty()) path.add(part);

		Site site = stub.direct;
		if (proxy) {
			if (path.size() < 2 || !path.get(0).equals("servers")) {
				if (path.equals(List.of("servers"))) send(200, "application/json", stub.proxyJson(user));
				else send(404, "Not found");
				return;
			}
			site = stub.children.get(Long.parseLong(path.get(1)));
			if (site == null) {
				send(404, "No such server");
				return;
			}
			if (!stub.allowed(user, site)) {
				send(403, "No access to this server");
				return;
			}
			path = path.subList(2, path.size());
		}
		if (path.equals(List.of("cameras"))) {
			String address = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
			send(200, "application/json", site.json(address, stub.version(user, site)));
			return;
		}
		Cam cam = path.size() >= 3 && path.get(0).equals("cameras") ? site.cams.get(Integer.parseInt(path.get(1))) : null;
		if (cam == null) {
			send(404, "Not found");
			return;
		}
		String what = path.get(2) + (path.size() > 3 ? "/" : "");
		switch (path.size() > 4 ? "" : what) {
			case "media":
				if (q.containsKey("accept")) media(site, cam, q, cookie);
				else control(cam, q, query, cookie);
				break;
			case "clips": clips(cam, q); break;
			case "position": position(site, cam, q, query, null); break;
			case "position/": position(site, cam, q, query, Integer.parseInt(path.get(3))); break;
			case "presetnames":
				if (cam.ptz) send(200, "application/json", "{\"presetNames\":" + Json.list(cam.presetNames()) + "}");
				else send(404, "Not a PTZ camera");
				break;
			case "light":
				if (!cam.light) send(404, "No light");
				else if (!cam.may('g')) send(403, "Light control not allowed");
				else {
					cam.setLightValue(Integer.parseInt(q.getOrDefault("lightvalue", "")));
					send(200, "OK");
				}
				break;
			default: send(404, "Not found");
		}
	}

	private void media(Site site, Cam cam, Map<String, String> q, String cookie) throws IOException, InterruptedException {
		String accept = q.get("accept");
		boolean recorded = q.containsKey("start") || q.containsKey("stop"), audio = accept.equals("audio/basic");
		if (!accept.equals("image/jpeg") && !accept.equals("video/x-motion-jpeg") && !audio) {
			send(406, "Unknown media type");
			return;
		}
		if (!cam.may(recorded ? 'r' : 'l') || audio && !cam.may('a')) {
			send(403, "Permission denied");
			return;
		}
		if (audio && !cam.audio) {
			send(404, "No audio on this camera");
			return;
		}
		if (!recorded && !cam.online()) {
			send(503, "Camera " + cam.state);
			return;
		}
		int width = size(q.get("width"), 640), height = size(q.get("height"), 480);
		int quality = q.containsKey("quality") ? Integer.parseInt(q.get("quality")) : 75;
		if (accept.equals("image/jpeg")) {
			double now = System.currentTimeMillis() / 1000.0;
			send(200, "image/jpeg", frame(cam, null, now, width, height, quality));
			return;
		}
		Session s = stub.join(site, cam, recorded, q.get("start"), q.get("stop"), streamCookie(cookie));
		if (s == null) {
			send(400, "Bad start or stop");
			return;
		}
		try {
			stream(s, audio, width, height, quality, q.containsKey("fps") ? Integer.parseInt(q.get("fps")) : 10);
		}
		finally {
			stub.leave(s);
		}
	}

	/**
	 * Sends the main headers, then parts: JPEG frames at fps (or mu-law audio every 100 ms) while
	 * live or playing, one part after each control, and End-of-Stream at the end of a recording.
	 */
	private void stream(Session s, boolean audio, int width, int height, int quality, int fps)
			throws IOException, InterruptedException {
		head("HTTP/1.0 200 OK", "Content-Type: " + (audio ? "audio/basic" : "video/x-motion-jpeg"),
				"Set-Cookie: stream=" + s.connection, "Connection-ID: " + s.connection, "Has-Audio: " + s.cam.audio,
				audio ? "Audio-Sample-Rate: 8000" : null, audio ? "Audio-Num-Channels: 1" : null);
		out.flush();
		answered = true;
		socket.setSoTimeout(0);
		AtomicBoolean gone = new AtomicBoolean();
		Thread watcher = new Thread(() -> {
			try {
				while (in.read() >= 0) {
					// the client sends nothing more; this only notices when it leaves
				}
			}
			catch (IOException e) {
				// closed
			}
			gone.set(true);
			s.wake();
		});
		watcher.setDaemon(true);
		watcher.start();
		long interval = audio ? 100 : 1000 / Math.max(1, Math.min(30, fps)), next = 0;
		int seen = -1;
		while (!gone.get()) {
			double p;
			boolean playing, end;
			synchronized (s) {
				while (!gone.get() && s.rev == seen) {
					long wait = s.playing ? next - System.currentTimeMillis() : 0;
					if (s.playing && wait <= 0) break;
					s.wait(wait);
				}
				if (gone.get()) break;
				s.settle();
				seen = s.rev;
				p = s.position();
				playing = s.playing;
				end = s.recorded && p >= s.stop;
			}
			next = System.currentTimeMillis() + interval;
			String date = "X-Date: " + Stamp.format((long) Math.floor(p), s.form);
			if (!audio)
				part(frame(s.cam, s, p, width, height, quality), "Content-Type: image/jpeg", date,
						"Camera-Status: " + (s.cam.online() ? 0 : 1));
			else if (playing && !end)
				part(Frames.tone(p, 300 + 100 * s.cam.id, 800), "Content-Type: audio/basic", date);
			if (end) part(new byte[0], "End-of-Stream: yes");
			out.flush();
		}
	}

	private void control(Cam cam, Map<String, String> q, String query, String cookie) throws IOException {
		Session s = stub.sessions.get(streamCookie(cookie));
		if (s == null || !s.recorded || s.cam != cam) send(404, "No such recorded stream");
		else if (!s.control(q)) send(400, "Unknown control");
		else {
			stub.playback(query);
			send(200, "OK");
		}
	}

	/** Clips that begin in start..stop, end before now and have a requested category, at most limit of them. */
	private void clips(Cam cam, Map<String, String> q) throws IOException {
		String from = q.get("start");
		long start = Stamp.parse(from), stop = Stamp.parse(q.get("stop")), now = System.currentTimeMillis() / 1000;
		int limit = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("limit", "100"))));
		if (!cam.may('r')) {
			send(403, "Permission denied");
			return;
		}
		if (start < 0 || stop <= start) {
			send(400, "Bad start or stop");
			return;
		}
		List<String> categories = Arrays.asList(q.getOrDefault("categories", "").split(","));
		StringBuilder b = new StringBuilder("{\"clips\":[");
		int count = 0;
		// One clip may begin in each quarter hour; its offset, length and type follow from the slot and camera.
		for (long slot = start / 900; slot * 900 < stop && count < limit; slot++) {
			long begin = slot * 900 + slot % 4 * 60, end = begin + 120 + slot % 5 * 60;
			String type = CLIP_TYPES[(int) ((slot + cam.id) % 3)];
			if (begin < start || begin >= stop || end > now || !categories.contains(type)) continue;
			b.append(count++ > 0 ? "," : "").append("{\"begin\":").append(Json.q(Stamp.format(begin, Stamp.form(from))))
					.append(",\"end\":").append(Json.q(Stamp.format(end, Stamp.form(from)))).append(",\"size\":")
					.append((end - begin) * 48).append(",\"type\":").append(Json.q(type)).append('}');
		}
		send(200, "application/json", b.append("]}").toString());
	}

	/**
	 * /position?x=+n&y=-n&z=+n moves (speed 0 stops), /position/n goes to preset n, with current
	 * stores the position in it, with set_name_only renames it to preset_name.
	 */
	private void position(Site site, Cam cam, Map<String, String> q, String query, Integer preset) throws IOException {
		if (!cam.ptz && !(site.dptzPlayback && q.containsKey("dptz_id"))) {
			send(404, "Not a PTZ camera");
			return;
		}
		boolean done;
		if (preset == null) {
			Integer[] speeds = new Integer[3];
			for (int i = 0; i < 3; i++) {
				String v = q.get("xyz".substring(i, i + 1));
				if (v != null) speeds[i] = (v.startsWith("-") ? -1 : 1) * Math.abs(Integer.parseInt(v.replaceFirst("^[-+ ]", "")));
			}
			done = speeds[0] != null || speeds[1] != null || speeds[2] != null;
			if (done) cam.move(speeds, query);
		}
		else if (q.containsKey("set_name_only"))
			done = cam.rename(preset, q.containsKey("preset_name") ? URLDecoder.decode(q.get("preset_name"), StandardCharsets.UTF_8) : null);
		else if (q.containsKey("current")) done = cam.store(preset);
		else done = cam.goTo(preset, query);
		if (done) send(200, "OK");
		else send(400, "Bad PTZ request");
	}

	private byte[] frame(Cam cam, Session s, double time, int width, int height, int quality) throws IOException {
		double[] ptz = cam.position();
		List<String> lines = new ArrayList<>();
		lines.add(Stamp.format((long) Math.floor(time), Stamp.TEXT_FORM));
		lines.add(s == null ? "SNAPSHOT" : !s.recorded ? "LIVE" : "PLAYBACK " + s.speed() + "x" + (s.playing ? "" : " PAUSED"));
		lines.add(String.format(Locale.ROOT, "PTZ pan %.1f tilt %.1f zoom %.0f", ptz[0], ptz[1], ptz[2]));
		if (cam.light) lines.add("LIGHT " + cam.lightValue());
		return Frames.jpeg(cam.name, lines.toArray(new String[0]), ptz, width, height, quality);
	}

	private void part(byte[] data, String... headers) throws IOException {
		String[] all = Arrays.copyOf(headers, headers.length + 1);
		all[headers.length] = "Content-Length: " + data.length;
		head(all);
		out.write(data);
	}

	private void send(int code, String text) throws IOException {
		send(code, "text/plain", text + "\n");
	}

	private void send(int code, String type, String body) throws IOException {
		send(code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private void send(int code, String type, byte[] body) throws IOException {
		String reason = Map.of(200, "OK", 400, "Bad Request", 403, "Forbidden", 404, "Not Found", 406, "Not Acceptable",
				503, "Service Unavailable").get(code);
		head("HTTP/1.0 " + code + " " + reason, "Content-Type: " + type, "Content-Length: " + body.length, "Connection: close");
		out.write(body);
		out.flush();
		answered = true;
	}

	/** Writes header lines (nulls left out) and the blank line. */
	private void head(String... lines) throws IOException {
		StringBuilder b = new StringBuilder();
		for (String line : lines)
			if (line != null) b.append(line).append("\r\n");
		out.write(b.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private String readLine() throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0 || b.length() > 8192) throw new EOFException();
			if (c != '\r') b.append((char) c);
		}
		return b.toString();
	}

	private static int size(String value, int fallback) {
		int v = value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
		return v < 16 ? fallback : Math.min(v, 1920);
	}

	/** The session id in a "stream=<id>" cookie, or -1. */
	private static int streamCookie(String cookie) {
		if (cookie == null || !cookie.contains("stream=")) return -1;
		String v = cookie.substring(cookie.indexOf("stream=") + 7).split(";")[0].trim();
		return v.matches("\\d{1,9}") ? Integer.parseInt(v) : -1;
	}
}

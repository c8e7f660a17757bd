// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

/**
 * One camera of a server with its state: pan/tilt/zoom moving at the speed last asked for,
 * presets with names and stored positions, and the light value.
 */
final class Cam {
	/** Pan and tilt in degrees, zoom in percent. */
	private static final double[] MIN = { -180, -90, 0 }, MAX = { 180, 90, 100 };
	/** Movement per second for each unit of PTZ speed. */
	private static final double[] PER_SPEED = { 0.3, 0.3, 0.2 };

	final int id;
	final String name, state;
	/** Granted permissions: l live, r recorded, e exportable, s snapshot, q quick track, g light control, a audio. */
	final String perms;
	final boolean ptz, digital, audio, light;
	private final String[] presetNames;
	private final double[][] presets;
	private final double[] base = new double[3], rate = new double[3];
	private long since = System.currentTimeMillis();
	private String lastMove;
	private int lightValue;

	/** spec: "id|name|state|permissions|features|presets", features P ptz, D digital ptz, A audio, L light. */
	Cam(String spec) {
		String[] f = spec.split("\\|");
		id = Integer.parseInt(f[0]);
		name = f[1];
		state = f[2];
		perms = f[3];
		ptz = f[4].contains("P") || f[4].contains("D");
		digital = f[4].contains("D");
		audio = f[4].contains("A");
		light = f[4].contains("L");
		int n = Integer.parseInt(f[5]);
		presetNames = new String[n];
		presets = new double[n][];
		for (int i = 0; i < n; i++) {
			presetNames[i] = "Preset " + (i + 1);
			presets[i] = new double[] { -90 + 60 * i, -10 - 5 * i, 25 * i };
		}
	}

	boolean may(char permission) {
		return perms.indexOf(permission) >= 0;
	}

	boolean online() {
		return "online".equals(state);
	}

	synchronized double[] position() {
		double[] p = new double[3];
		double t = (System.currentTimeMillis() - since) / 1000.0;
		for (int i = 0; i < 3; i++)
			p[i] = Math.max(MIN[i], Math.min(MAX[i], base[i] + rate[i] * t));
		return p;
	}

	/** Sets the velocity of the axes given (x, y, z) as signed speeds; speed 0 stops an axis. */
	synchronized void move(Integer[] speeds, String request) {
		settle();
		for (int i = 0; i < 3; i++)
			if (speeds[i] != null)
				rate[i] = speeds[i] * PER_SPEED[i];
		lastMove = request;
	}

	/** @return false for an unknown preset. */
	synchronized boolean goTo(int preset, String request) {
		if (preset < 1 || preset > presets.length) return false;
		settle();
		System.arraycopy(presets[preset - 1], 0, base, 0, 3);
		rate[0] = rate[1] = rate[2] = 0;
		lastMove = request;
		return true;
	}

	synchronized boolean store(int preset) {
		if (preset < 1 || preset > presets.length) return false;
		presets[preset - 1] = position();
		return true;
	}

	synchronized boolean rename(int preset, String presetName) {
		if (preset < 1 || preset > presets.length || presetName == null) return false;
		presetNames[preset - 1] = presetName;
		return true;
	}

	synchronized String[] presetNames() {
		return presetNames.clone();
	}

	synchronized String lastMove() {
		return lastMove;
	}

	synchronized int lightValue() {
		return lightValue;
	}

	synchronized void setLightValue(int value) {
		lightValue = value;
	}

	synchronized String json() {
		StringBuilder b = new StringBuilder("{\"id\":").append(id).append(",\"name\":").append(Json.q(name))
				.append(",\"state\":").append(Json.q(state)).append(",\"permissions\":{");
		String[] keys = { "live", "recorded", "exportable", "allow_snapshot", "quickTrackCamera", "allow_light_control", "audio" };
		for (int i = 0; i < keys.length; i++)
			b.append(i > 0 ? "," : "").append(Json.q(keys[i])).append(':').append(may("lresqga".charAt(i)));
		b.append('}');
		if (ptz)
			b.append(",\"ptz\":{\"presets\":").append(presets.length).append(",\"digital\":").append(digital)
					.append(",\"presetNames\":").append(Json.list(presetNames)).append('}');
		return b.append(",\"audioEnabled\":").append(audio).append(",\"lightAvailable\":").append(light)
				.append(",\"ipStreamType\":\"mjpeg\"}").toString();
	}

	private void settle() {
		System.arraycopy(position(), 0, base, 0, 3);
		since = System.currentTimeMillis();
	}
}

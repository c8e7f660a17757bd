// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

import java.util.LinkedHashMap;
import java.util.Map;

/** One NVR server: the direct one (id 0) or a child server behind the proxy. */
final class Site {
	/** A licence that CVServer.meetsMinimumLicenseRequirements does not accept, so its warning stays in force. */
	static final String LICENSE = "professional";

	final long id;
	final String name;
	final boolean dptzPlayback;
	final Map<Integer, Cam> cams = new LinkedHashMap<>();

	Site(long id, String name, boolean dptzPlayback, String... camSpecs) {
		this.id = id;
		this.name = name;
		this.dptzPlayback = dptzPlayback;
		for (String spec : camSpecs) {
			Cam cam = new Cam(spec);
			cams.put(cam.id, cam);
		}
	}

	/** The answer to /cameras?accept=application/json. */
	String json(String address, String version) {
		StringBuilder b = new StringBuilder("{\"servers\":[{\"address\":").append(Json.q(address))
				.append(",\"name\":").append(Json.q(name)).append(",\"license\":").append(Json.q(LICENSE))
				.append(",\"dptzPlayback\":").append(dptzPlayback).append(",\"product\":{\"version\":")
				.append(Json.q(version)).append("},\"cameras\":[");
		String sep = "";
		for (Cam cam : cams.values()) {
			b.append(sep).append(cam.json());
			sep = ",";
		}
		return b.append("]}]}").toString();
	}
}

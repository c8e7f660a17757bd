// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

import java.util.Map;

/**
 * One stream session, named by its cookie and connection id. A recorded session is a playback
 * clock over start..stop that the control requests move; the streams joined to it (video and
 * audio) wait on it and send a part whenever rev changes or, while playing, at their own rate.
 */
final class Session {
	final int connection;
	final Site site;
	final Cam cam;
	final boolean recorded;
	/** Recorded range in epoch seconds and the timestamp form the request used. */
	final long start, stop;
	final String form;
	private double base, speed = 1;
	private long since = System.currentTimeMillis();
	boolean playing = true;
	/** Bumped by every control and by reaching the end. */
	int rev;
	int users = 1;

	Session(int connection, Site site, Cam cam, long start, long stop, String form) {
		this.connection = connection;
		this.site = site;
		this.cam = cam;
		this.recorded = form != null;
		this.start = start;
		this.stop = stop;
		this.form = recorded ? form : Stamp.URL_FORM;
		this.base = start;
	}

	/** Seconds since the epoch of the frame to show now. */
	synchronized double position() {
		if (!recorded) return System.currentTimeMillis() / 1000.0;
		return playing ? Math.min(stop, base + speed * (System.currentTimeMillis() - since) / 1000.0) : base;
	}

	synchronized double speed() {
		return speed;
	}

	/** Stops a playing session that ran to its end, so that every stream sends the last frame and End-of-Stream. */
	synchronized void settle() {
		if (recorded && playing && position() >= stop) {
			playing = false;
			rebase(stop);
		}
	}

	/**
	 * Applies action=first|back|pause|play|forward|last, speed=0.5..4.0 or position=timestamp.
	 * Steps move one second. @return false for a request it does not understand.
	 */
	synchronized boolean control(Map<String, String> q) {
		double p = position();
		String action = q.get("action"), newSpeed = q.get("speed"), seek = q.get("position");
		if (action != null) {
			switch (action) {
				case "first": p = start; break;
				case "back": p = Math.ceil(p) - 1; playing = false; break;
				case "pause": playing = false; break;
				case "play": playing = true; break;
				case "forward": p = Math.floor(p) + 1; playing = false; break;
				case "last": p = stop; playing = false; break;
				default: return false;
			}
		}
		else if (newSpeed != null) {
			double v = Double.parseDouble(newSpeed);
			if (!(v >= 0.5 && v <= 4)) return false;
			speed = v;
		}
		else if (seek != null) {
			p = Stamp.parse(seek);
			if (p < 0) return false;
		}
		else return false;
		rebase(p);
		return true;
	}

	synchronized void wake() {
		notifyAll();
	}

	private void rebase(double p) {
		base = Math.max(start, Math.min(stop, p));
		since = System.currentTimeMillis();
		rev++;
		notifyAll();
	}
}

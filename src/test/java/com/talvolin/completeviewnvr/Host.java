package com.talvolin.completeviewnvr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part in tests and in the start: runs the main looper while the app's threads work,
 * and starts the activities the app asks for, as the system would.
 */
public final class Host {

	private Host() { }

	/** Runs the main looper until the condition holds, failing after the timeout. */
	public static void await(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until no thread of the app's with this class name runs any more. */
	public static void awaitThreadsEnd(String simpleName, long timeoutMs) {
		await(simpleName + " to end", timeoutMs, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals(simpleName)));
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent awaitStarted(long timeoutMs) {
		Intent[] next = new Intent[1];
		await("an activity to start", timeoutMs, () ->
				(next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates, starts and resumes the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Drives the Settings screen of a Robolectric app against an NvrStub HTTP server and checks the
 * effects on the wire as well as in storage. The first test picks entries in three list
 * preferences, reads the strings stored in the "cv_cameras" preferences, then opens the single
 * camera view and waits for the stub's request log and last PTZ move to carry those values. The
 * second test binds the stub to port 8080, taps the add-demo-server row, and checks the stored
 * server and the layout built from its cameras. Each test stops its stub in a finally block, so a
 * failure still frees the port.
 */
package com.talvolin.completeviewnvr.activities;

import static com.talvolin.completeviewnvr.activities.SettingsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.BindException;

import nvrstub.NvrStub;

/** The camera lists of Settings, and adding the demo server from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens a list row and taps its entry at this position. */
	private static void pick(SettingsActivity settings, String key, int entry) {
		// SettingsSteps.dialog() asserts that this tap left a dialog showing, so the next line
		// fails clearly if the row opened nothing.
		SettingsSteps.tap(settings, key);
		// The entry is a position in the dialog's list, and idling the main looper runs the
		// click's handlers before the preferences are read.
		SettingsSteps.dialog().getListView().performItemClick(null, entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cameraListsAreStoredAndUsedByTheStreamAndPtz() throws IOException {
		NvrStub stub = NvrStub.start();
		try {
			// Camera 2 goes into cell 0 of the seeded layout, which is why the URL below names
			// "/cameras/2/" and the PTZ move is read for camera 2.
			SettingsSteps.seed(stub.getHttpPort(), 2);
			SettingsActivity settings = SettingsSteps.startToSettings();
			pick(settings, "ptz_speed", 2);
			pick(settings, "quality", 1);
			pick(settings, "frame_rate", 2);
			SharedPreferences cameras = app().getSharedPreferences("cv_cameras", Context.MODE_PRIVATE);
			assertEquals("500", cameras.getString("ptz_speed", null));
			assertEquals("45", cameras.getString("quality", null));
			assertEquals("10", cameras.getString("frame_rate", null));

			// The grid's cell 0 opens the single camera view, which streams and drives PTZ.
			ViewCameraActivity single = Host.launch(new Intent(app(), ViewCameraActivity.class).putExtra("gridIndex", 0));
			// The stream starts off the test thread, so the request log is polled until one MJPEG
			// request carries both chosen values, fps=10 and quality=45.
			Host.await("a stream at the chosen rate and quality", 10000, () -> stub.getRequestLog().stream().anyMatch(
					r -> r.contains("/cameras/2/media?accept=video/x-motion-jpeg") && r.contains("fps=10") && r.contains("quality=45")));
			assertTrue(shadowOf(single).clickMenuItem(R.id.ptz));
			View left = single.findViewById(R.id.ptzPanLeftButton);
			// Pressing pan-left sends a move at the stored speed, so the stub's last move for
			// camera 2 must contain "x=-500".
			left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Host.await("a move at the chosen speed", 10000, () -> String.valueOf(stub.getLastPtzMove(0, 2)).contains("x=-500"));
			left.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
			// Releasing the button sends the same axis at speed 0, which appears as "x=-0".
			Host.await("the stop", 10000, () -> String.valueOf(stub.getLastPtzMove(0, 2)).contains("x=-0"));
		} finally {
			stub.stop();
		}
	}

	@Test
	public void addDemoServerConnectsStoresAndBuildsItsLayouts() throws Exception {
		// The loop makes at most 61 attempts, tries 0 to 60, with 500 ms between them, so a busy
		// port is given about 30 seconds before the BindException is rethrown.
		NvrStub stub = null;
		// The demo strings fix localhost:8080; another run may hold it for a moment.
		for (int tries = 0; stub == null; tries++) {
			try {
				stub = NvrStub.start(8080, 0, 0, 0, 0);
			} catch (BindException e) {
				if (tries == 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		try {
			// With port 0, seed writes only the first-run preferences and returns early, so the
			// app starts with no servers and no seeded layout.
			SettingsSteps.seed(0);
			SettingsActivity settings = SettingsSteps.startToSettings();
			String key = settings.getString(R.string.key_add_demo_server);
			Preference demo = settings.findPreference(key);
			// The row must be enabled before the tap and disabled once the toast shows that the
			// add finished.
			assertTrue(demo.isEnabled());
			SettingsSteps.tap(settings, key);
			SettingsSteps.awaitToast(settings.getString(R.string.demo_server_added));
			assertFalse(demo.isEnabled());

			// Exactly one server exists afterwards, so iterator().next() below picks the demo
			// server.
			assertEquals(1, app().servers.size());
			CVServer server = app().servers.values().iterator().next();
			assertEquals("8080", server.getHostPort());
			assertEquals("Stand-in NVR", server.getName());
			CustomLayout current = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app().settings.getCurrentLayoutId(), true);
			assertEquals("Stand-in NVR - 1", current.getName());
			// Lobby, Parking PTZ, Warehouse and Back Door are online with live permission: a 2x2 layout.
			assertEquals(2, current.getNumRows());
			// The fourth cell, index 3, holds a camera of the new server, which confirms that all
			// four cells of the 2x2 layout were filled.
			assertEquals(server.getServerId(), current.cameraPositions[3].getServerId());
		} finally {
			stub.stop();
		}
	}
}

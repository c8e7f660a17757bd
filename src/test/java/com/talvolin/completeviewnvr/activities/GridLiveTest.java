/*
 * Tests of ViewCamerasActivity streaming the current layout's cameras from an NvrStub, switching
 * between two stored layouts by the spinner and by swipes, and recovering once an offline server
 * and proxy come back. Setup, start and touch helpers come from GridSetup. Streams run on their
 * own threads, so each check goes through Host.await with a timeout. The current layout id is kept
 * in app.settings, and the tests check that it follows each switch.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.Spinner;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;
import com.talvolin.completeviewnvr.views.SurfaceHost;

import com.talvolin.completeviewnvr.views.CameraSnapshotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import nvrstub.NvrStub;

/** The live grid streams the current layout's cameras, switches layouts and reconnects servers. */
@RunWith(RobolectricTestRunner.class)
public class GridLiveTest extends GridSetup {

	@Test
	public void gridStreamsItsLayoutAndSwitchesBySpinnerAndSwipe() {
		// Layout "Two" is 1x2 with cameras 1 and 2; "Four" is 2x2 with camera 3 in cell 0 and
		// camera 1 in cell 3, leaving cells 1 and 2 empty.
		long server = installServer(stub.getHttpPort());
		CustomLayout two = layout("Two", 1, 2, server, 1, 2);
		CustomLayout four = layout("Four", 2, 2, server, 3, 0, 0, 1);
		ViewCamerasActivity grid = start(two);
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();

		assertEquals(2, grid.cameraGrid.getChildCount());
		BaseSecurityMediaView lobby = (BaseSecurityMediaView) grid.cameraGrid.getChildAt(0);
		Host.await("frames of both cells", 10000, () -> "Lobby".equals(lobby.getName())
				&& "Parking PTZ".equals(((BaseSecurityMediaView) grid.cameraGrid.getChildAt(1)).getName()));
		// A positive connection id shows that the cell holds a live connection, and the app keeps
		// a stream cookie once streaming has started.
		assertTrue(lobby.getConnectionId() > 0);
		assertNotNull(TouchViewMobile.streamCookie);

		Spinner spinner = grid.findViewById(R.id.spinner_nav);
		assertEquals(2, spinner.getCount());
		// Spinner position 1 is the "Four" layout; the grid is rebuilt asynchronously, so the
		// child count is awaited.
		spinner.setSelection(1);
		Host.await("the four layout", 5000, () -> grid.cameraGrid.getChildCount() == 4);
		assertEquals(four.getLayoutId(), app.settings.getCurrentLayoutId());
		// The cells of the new layout need surfaces before frames can be posted to them.
		surfaces(grid);
		// The SurfaceHost on cell 3, which shows camera 1, counts the frames posted to it; more
		// than one shows that frames keep arriving.
		SurfaceHost lobbyOfFour = SurfaceHost.create((BaseSecurityMediaView) grid.cameraGrid.getChildAt(3), 160, 120);
		Host.await("frames of the four layout", 10000, () -> lobbyOfFour.posted.get() > 1
				&& "Warehouse".equals(((BaseSecurityMediaView) grid.cameraGrid.getChildAt(0)).getName()));

		// A swipe from x = 20 to x = 250, moving right, goes to the previous layout.
		swipe(grid.cameraGrid, 20, 250, 100);
		Host.await("the previous layout", 5000, () -> grid.cameraGrid.getChildCount() == 2);
		assertEquals(two.getLayoutId(), app.settings.getCurrentLayoutId());
		// Two readings are taken 1.2 s apart; if they are equal, the old layout's cell received no
		// frames after the switch.
		int before = settled(lobbyOfFour);
		assertEquals("the left layout's stream stopped", before, settled(lobbyOfFour));
		// A swipe moving left goes to the next layout; the second left swipe from the last layout
		// leaves "Four" selected, so the switching does not wrap around.
		swipe(grid.cameraGrid, 250, 20, 100);
		Host.await("the next layout", 5000, () -> grid.cameraGrid.getChildCount() == 4);
		swipe(grid.cameraGrid, 250, 20, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Four", spinner.getSelectedItem().toString());
		assertEquals(four.getLayoutId(), app.settings.getCurrentLayoutId());
	}

	/** The frames a surface has had once 1.2 s (more than two frames at the default rate) have passed. */
	private static int settled(SurfaceHost surface) {
		// The wait uses wall-clock time, not the looper's clock, because frames come from stream
		// threads; the 5000 ms await bound is longer than the 1200 ms wait.
		long until = System.currentTimeMillis() + 1200;
		Host.await("a while", 5000, () -> System.currentTimeMillis() > until);
		return surface.posted.get();
	}

	@Test
	public void offlineServerAndProxyShowConnectingUntilTheirReconnectThreadsBringThemBack() throws Exception {
		// A stub is started only to obtain two ports; the server and proxy are installed on them
		// (installProxy connects while the stub is up), and then the stub is stopped so both are
		// offline when the grid starts.
		NvrStub late = NvrStub.start();
		int http = late.getHttpPort(), proxyPort = late.getProxyPort();
		long server = installServer(http);
		long proxy = installProxy(proxyPort);
		late.stop();
		CustomLayout layout = layout("Two", 1, 2, server, 1);
		// Cell 1 is replaced with a camera reached through the proxy, and the layout is saved
		// again so the grid reads that camera.
		layout.cameraPositions[1] = new CameraInfo(-1, proxy, 1, 2, null, null);
		CustomLayoutDataSource.getInstance().saveLayout(layout);
		ViewCamerasActivity grid = start(layout);
		for (int cell = 0; cell < 2; cell++) {
			// An unreachable cell is shown as a CameraSnapshotView captioned "Connecting...".
			assertEquals("Connecting...", ((CameraSnapshotView) grid.cameraGrid.getChildAt(cell)).getCameraName());
		}

		// A new stub listens on the same two ports, so the reconnect threads find the server and
		// proxy where they were stored.
		late = NvrStub.start(http, proxyPort, 0, 0, 0);
		try {
			// The generous 30 s bound leaves time for the reconnect threads to retry; both cells
			// turn into MJPEG views once they are connected again.
			Host.await("the reconnected cells", 30000, () -> grid.cameraGrid.getChildAt(0) instanceof MJPEGSecurityMediaView
					&& grid.cameraGrid.getChildAt(1) instanceof MJPEGSecurityMediaView);
			surfaces(grid);
			Host.await("their frames", 10000, () -> "Lobby".equals(((BaseSecurityMediaView) grid.cameraGrid.getChildAt(0)).getName())
					&& "Yard".equals(((BaseSecurityMediaView) grid.cameraGrid.getChildAt(1)).getName()));
			// A server that closes its live streams sends the cells back to connecting (the streams restart).
			late.stop();
			Host.await("the closed streams", 5000, () -> "Connecting...".equals(((BaseSecurityMediaView) grid.cameraGrid.getChildAt(0)).getName()));
		} finally {
			// This stops the restarted stub even when a wait fails; the @After method only stops
			// the stub held in the field.
			late.stop();
		}
	}
}

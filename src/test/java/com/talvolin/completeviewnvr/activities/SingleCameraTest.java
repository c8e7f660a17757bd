/*
 * Tests the full-screen camera view reached from the grid that SingleCameraTestBase.grid() builds:
 * Lobby in cell 0, Parking PTZ in cell 1, an empty cell 2 and Warehouse in cell 3. The tests send
 * synthetic touches through the base class's touch, fling and pinch helpers, then poll the NvrStub
 * server's PTZ, light and request state with Host.await, because the app talks to it from other
 * threads. They cover PTZ moves and stops, swipe navigation that skips empty cells, zoom and pan,
 * menu item states, and the long-press options. The last test bypasses the activities and drives a
 * PTZCamera directly, using a queue hook to force a race between the sender finishing and a stop
 * being queued.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.RequestQueue;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** A tapped grid cell opens ViewCameraActivity full screen; swipes, zoom, pan, the PTZ panel and the options. */
@RunWith(RobolectricTestRunner.class)
public class SingleCameraTest extends SingleCameraTestBase {

	@Test
	public void tapOpensTheCameraFullScreenAndItsControlsReachTheServer() {
		// The touch goes to the grid container at screen coordinates of cell 1's centre, so the
		// grid itself decides which cell was hit.
		ViewGroup cameraGrid = grid().findViewById(R.id.cameraGrid);
		View cell = cameraGrid.getChildAt(1);
		int[] at = new int[2];
		cell.getLocationOnScreen(at);
		touch(cameraGrid, MotionEvent.ACTION_DOWN, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f);
		touch(cameraGrid, MotionEvent.ACTION_UP, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f);
		// Advancing the main looper's clock by 500 ms lets delayed tap handling run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent intent = Host.awaitStarted(5000);
		assertEquals(ViewCameraActivity.class.getName(), intent.getComponent().getClassName());
		ViewCameraActivity single = open(intent, "Parking PTZ").get();
		BaseSecurityMediaView view = single.findViewById(R.id.singleMotionView);
		int connection = view.getConnectionId();
		// The connection id must be positive because every PTZ query below carries it as dptz_id.
		assertTrue(connection > 0);

		// the PTZ panel: each control moves at the PTZ speed setting while pressed and stops (speed 0) on release
		assertTrue(shadowOf(single).clickMenuItem(R.id.ptz));
		View panel = single.findViewById(R.id.ptzControls);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// controls and moves are parallel arrays, and a diagonal's two axes are joined by '|'.
		int[] controls = { R.id.ptzPanLeftButton, R.id.ptzPanRightButton, R.id.ptzTiltUpButton, R.id.ptzTiltDownButton,
				R.id.upLeftArrow, R.id.upRightArrow, R.id.downLeftArrow, R.id.downRightArrow, R.id.ptzZoomInButton, R.id.ptzZoomOutButton };
		String[] moves = { "x=-", "x=+", "y=-", "y=+", "y=-|x=-", "y=-|x=+", "y=+|x=-", "y=+|x=+", "z=+", "z=-" };
		for (int i = 0; i < controls.length; i++) {
			View control = single.findViewById(controls[i]);
			String[] axes = moves[i].split("\\|");
			// Each control is pressed at speed 40, the PTZ speed set in grid(), and then released,
			// which sends speed 0.
			for (int speed : new int[] { 40, 0 }) {
				touch(control, speed > 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5);
				// For upLeftArrow, pressed with connection 7, this builds
				// "y=-40&dptz_id=7&x=-40&method=put", and on release
				// "y=-0&dptz_id=7&x=-0&method=put".
				String query = axes[0] + speed + "&dptz_id=" + connection + (axes.length > 1 ? "&" + axes[1] + speed : "") + "&method=put";
				Host.await(query, 5000, () -> query.equals(stub.getLastPtzMove(0, 2)));
			}
			// Only after the first control: the position read once the stop is sent must not
			// change during the next 100 ms, compared with zero tolerance.
			if (i == 0) {
				double[] stopped = stub.getPtzPosition(0, 2);
				assertTrue("panned left " + stopped[0], stopped[0] < 0);
				SystemClock.sleep(100);
				assertArrayEquals(stopped, stub.getPtzPosition(0, 2), 0);
			}
		}
		// back hides the panel and keeps the screen; then a swipe to the left opens the next occupied cell
		single.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(single.isFinishing());
		// Fingers moving from x 300 to x 60 swipe left; cell 2 is empty, so the next occupied cell
		// after 1 is 3.
		fling(view, 300, 60);
		Intent next = Host.awaitStarted(2000);
		assertEquals(3, next.getIntExtra("gridIndex", -1));
		assertTrue(single.isFinishing());

		// pinch apart: Warehouse zooms in, then a one-finger drag pans its focus by the distance dragged
		BaseSecurityMediaView warehouse = open(next, "Warehouse").get().findViewById(R.id.singleMotionView);
		// The fingers start 200 apart, at 200 and 400, and after five steps of 20 they sit at 100
		// and 500, 400 apart, so the asserted scale is above 1.5.
		pinch(warehouse, 20, 5);
		assertTrue("zoomed " + warehouse.getScaleFactor(), warehouse.getScaleFactor() > 1.5);
		float focusX = warehouse.getFocusX(), focusY = warehouse.getFocusY();
		long t = SystemClock.uptimeMillis();
		// The drag moves the finger by -60 in x and -40 in y, and the focus shifts the opposite
		// way, by +60 and +40, as asserted below.
		touch(warehouse, t, 0, MotionEvent.ACTION_DOWN, 200, 400);
		touch(warehouse, t, 20, MotionEvent.ACTION_MOVE, 170, 380);
		touch(warehouse, t, 40, MotionEvent.ACTION_MOVE, 140, 360);
		touch(warehouse, t, 60, MotionEvent.ACTION_UP, 140, 360);
		assertEquals(focusX + 60, warehouse.getFocusX(), 0.01);
		assertEquals(focusY + 40, warehouse.getFocusY(), 0.01);
	}

	@Test
	public void swipesStopAtTheEndsAndWhileZoomedAndATapGoesBack() {
		grid();
		// Cell 3 is the last occupied cell, so a left swipe there starts nothing and the screen
		// stays open.
		ViewCameraActivity last = open(cell(3), null).get();
		View view = last.findViewById(R.id.singleMotionView);
		fling(view, 300, 60);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(last.isFinishing());
		// A right swipe from cell 3 goes back past the empty cell 2 to cell 1.
		fling(view, 60, 300);
		Intent previous = Host.awaitStarted(2000);
		assertEquals(1, previous.getIntExtra("gridIndex", -1));
		ViewCameraActivity parking = open(previous, null).get();
		// A single tap with no movement closes the screen; Host.await polls because the close may
		// be handled after the event returns.
		touch(parking.findViewById(R.id.singleMotionView), MotionEvent.ACTION_DOWN, 200, 400);
		touch(parking.findViewById(R.id.singleMotionView), MotionEvent.ACTION_UP, 200, 400);
		Host.await("the tap to close the screen", 2000, parking::isFinishing);

		ViewCameraActivity first = open(cell(0), null).get();
		BaseSecurityMediaView lobby = first.findViewById(R.id.singleMotionView);
		// Cell 0 is the first cell, so a right swipe starts nothing.
		fling(lobby, 60, 300);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Ten steps of 100 would stretch the finger gap from 200 to 2200; the exact 5 asserted
		// next shows the scale is capped there.
		pinch(lobby, 100, 10);
		assertEquals(5f, lobby.getScaleFactor(), 0);
		// While zoomed, even a swipe that has a next cell starts nothing.
		fling(lobby, 300, 60);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(first.isFinishing());
	}

	@Test
	public void menuAndLongPressOptionsFollowTheCamera() {
		grid();
		// Cell 2 is given camera 9 on the same server; opening it is expected to finish at once
		// with an "Invalid camera." toast.
		app.currentLayout.cameraPositions[2] = new CameraInfo(-1, app.currentLayout.cameraPositions[0].getServerId(), 9, null, null);
		assertTrue(open(cell(2), null).get().isFinishing());
		assertEquals("Invalid camera.", ShadowToast.getTextOfLatestToast());

		// The rows follow cells 0 and 1: Lobby has both PTZ items disabled, and Parking PTZ has
		// both enabled.
		boolean[][] enabled = { { false, false }, { true, true } };
		for (int i = 0; i < 2; i++) {
			// Each pass uses a fresh RoboMenu, so item states from the previous camera cannot
			// carry over.
			RoboMenu menu = new RoboMenu(app);
			ViewCameraActivity single = open(cell(i), null).get();
			single.onCreateOptionsMenu(menu);
			// onPrepareOptionsMenu is called after onCreateOptionsMenu, as the framework does,
			// because the enabled states are read only after both.
			single.onPrepareOptionsMenu(menu);
			assertEquals(enabled[i][0], menu.findItem(R.id.ptz).isEnabled());
			assertEquals(enabled[i][1], menu.findItem(R.id.ptzPresets).isEnabled());
			assertTrue(menu.findItem(R.id.search).isEnabled());
		}

		// a long press on Lobby offers its light, audio and snapshots
		ViewCameraActivity single = open(cell(0), "Lobby").get();
		BaseSecurityMediaView lobby = single.findViewById(R.id.singleMotionView);
		touch(lobby, MotionEvent.ACTION_DOWN, 200, 400);
		// Holding for one second between down and up makes the gesture a long press rather than a
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(lobby, MotionEvent.ACTION_UP, 200, 400);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = options.getListView();
		// Four options in the order the assertions use: 0 saves a snapshot, 1 shares one, 2 is
		// "Control Light", and 3 starts audio.
		assertEquals(4, items.getCount());
		assertEquals("Control Light", items.getItemAtPosition(2));
		shadowOf(options).clickOnItem(2);
		// Item 0 of the light dialog turns Lobby's light, camera 1 on the stub's first server, to
		// 100.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.await("the light on", 5000, () -> stub.getLightValue(0, 1) == 100);

		shadowOf(options).clickOnItem(3);
		assertTrue(lobby.getAudioIsStreaming());
		Host.await("the audio stream", 5000, () -> stub.getRequestLog().stream().anyMatch(r -> r.contains("/cameras/1/media?accept=audio/basic")));

		// External storage is marked mounted so the snapshot can be written into a folder named
		// after the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
		shadowOf(options).clickOnItem(0);
		Host.await("the snapshot saved", 5000, () -> ShadowToast.getTextOfLatestToast().startsWith("Snapshot saved to: "));
		File[] saved = folder.listFiles();
		// Exactly one non-empty .jpg file must exist, so a repeated or empty save fails here.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
		shadowOf(options).clickOnItem(1);
		// Sharing starts a chooser that wraps an image/jpeg intent, read from EXTRA_INTENT.
		Intent chooser = Host.awaitStarted(5000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void longPressOptionsOfACameraWhoseServerIsGoneSayItIsOffline() {
		grid();
		ViewCameraActivity single = open(cell(0), "Lobby").get();
		// the server is deleted while the camera shows
		app.servers.clear();
		BaseSecurityMediaView lobby = single.findViewById(R.id.singleMotionView);
		touch(lobby, MotionEvent.ACTION_DOWN, 200, 400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(lobby, MotionEvent.ACTION_UP, 200, 400);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Without its server the camera offers two options, and the first only toasts that the
		// server is offline.
		assertEquals(2, options.getListView().getCount());
		shadowOf(options).clickOnItem(0);
		assertEquals("Server is offline.", ShadowToast.getTextOfLatestToast());
	}

	/** The PTZ sender ends when its queue is empty: a stop queued at that moment must still start a sender. */
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void aStopQueuedAsTheSenderFinishesStillReachesTheServer() throws Exception {
		// The camera is built straight from a connected CVServer, with no activity, so the PTZ
		// sender's queue can be replaced.
		CVServer server = new CVServer("127.0.0.1", "" + stub.getHttpPort(), "demo", "demo", false);
		assertTrue(server.connect());
		Thread[] release = new Thread[1];
		PTZCamera camera = new PTZCamera(server.getCameras().get(2)) {
			{
				// The instance initializer swaps in a queue whose isEmpty hook fires once, the
				// first time the sender finds the queue empty.
				ptzRequests = new RequestQueue() {
					@Override
					public boolean isEmpty() {
						boolean empty = super.isEmpty();
						if (empty && release[0] == null) {
							// the finger lifts just as the sender finds nothing more to send
							release[0] = new Thread(() -> panLeft(0, -1));
							release[0].start();
							long end = System.currentTimeMillis() + 2000;
							// The hook spins for up to 2 seconds until that thread is BLOCKED or
							// TERMINATED, so the stop is queued at the moment the sender ends.
							while (release[0].getState() != Thread.State.BLOCKED && release[0].getState() != Thread.State.TERMINATED
									&& System.currentTimeMillis() < end) {
								Thread.yield();
							}
						}
						return empty;
					}
				};
			}
		};
		// A pan at speed 40 starts the sender; the stop queued during the race must still reach
		// the stub as "x=-0&method=put".
		camera.panLeft(40, -1);
		Host.await("the stop", 5000, () -> "x=-0&method=put".equals(stub.getLastPtzMove(0, 2)));
	}
}

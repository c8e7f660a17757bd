/*
 * Robolectric tests that drive the add-camera flow end to end through GridSetup's helpers. The
 * grid's menu opens the server list, and a server row opens the camera list, whose thumbnails are
 * fetched from the NvrStub. Done returns to the grid, where each picked camera goes to the next
 * cell the user taps. The picks wait in the application's addCameraInfo list, which the activities
 * share; the tests check that the list empties and that CustomLayoutDataSource stores the new
 * positions. Activity controllers are paused, resumed and destroyed in the order the system would
 * use, because the grid's prompt appears only once it is resumed.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedList;
import java.util.List;

/** Cameras picked from a server's thumbnails go to the grid cells the user taps, and the layout is saved. */
@RunWith(RobolectricTestRunner.class)
public class GridAddCamerasTest extends GridSetup {

	@Test
	public void pickedCamerasFillTheTappedCellsAndTheLayoutIsSaved() {
		// installServer must run first: it creates the settings and database that layout() and
		// startGrid() use, and it returns the server id that the layout's cells refer to.
		long server = installServer(stub.getHttpPort());
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		// The frame rate of 5 and quality of 60 set here must appear as fps=5&quality=60 in the
		// stream request that is checked further down.
		app.settings.setCameraFrameRate(5);
		app.settings.setCameraQuality(60);
		// A 2x2 layout with camera 1 in cell 0 only, so cells 1 to 3 are free for the cameras
		// added below.
		CustomLayout layout = layout("Four", 2, 2, server, 1);
		ActivityController<ViewCamerasActivity> grid = startGrid(layout);

		// openAddCamera clicks the menu item, pauses the grid and launches the activity that the
		// click started.
		ActivityController<AddCameraSelectServerActivity> servers = openAddCamera(grid);
		ListView serverList = servers.get().getListView();
		// Row 0 is the server that installServer named.
		assertEquals("Stand-in NVR", serverList.getAdapter().getItem(0).toString());
		shadowOf(serverList).performItemClick(0);
		// The server list is paused before the camera list is built, as it would be when that list
		// leaves the screen.
		servers.pause();
		ActivityController<AddCameraActivity> cameras = launch(Host.awaitStarted(5000));
		ListView cameraList = cameras.get().getListView();
		// The NvrStub offers four cameras.
		assertEquals(4, cameraList.getCount());
		assertEquals("Parking PTZ", ((CameraInfo) cameraList.getItemAtPosition(1)).getCaption());
		// Both conditions are needed: the log shows that camera 3's 80x80 JPEG was requested, and
		// the drawable check shows that the decoded bitmap has reached row 2's image.
		Host.await("the thumbnails", 10000, () -> stub.getRequestLog().contains("GET /cameras/3/media?accept=image/jpeg&width=80&height=80")
				&& ((ImageView) cameraList.getChildAt(2).findViewById(R.id.itemId)).getDrawable() instanceof BitmapDrawable);

		// The caption colour tells rows apart: row 0 is expected to be green, while row 1, which
		// is picked below, is white.
		assertEquals(Color.GREEN, caption(cameraList, 0).getCurrentTextColor());
		assertEquals(Color.WHITE, caption(cameraList, 1).getCurrentTextColor());

		// Rows 1 and 2 are picked in this order, and the grid asks for them in the same order:
		// Parking PTZ first, then Warehouse.
		shadowOf(cameraList).performItemClick(1);
		shadowOf(cameraList).performItemClick(2);
		cameras.get().findViewById(R.id.doneButton).performClick();
		assertTrue(cameras.get().isFinishing());
		cameras.pause().stop().destroy();
		// Resumed on return, the server list finishes itself, so the grid is the next activity to
		// resume.
		servers.resume();
		assertTrue(servers.get().isFinishing());
		servers.stop().destroy();
		grid.resume();
		assertEquals("Now select a location to add Parking PTZ", ShadowToast.getTextOfLatestToast());

		// The tap places Parking PTZ in cell 3, and the toast moves on to the next queued camera.
		press(grid.get(), 3, false);
		assertEquals("Now select a location to add Warehouse", ShadowToast.getTextOfLatestToast());
		press(grid.get(), 1, false);
		// Once the last queued camera is placed, addCameraInfo is set to null rather than left as
		// an empty list.
		assertEquals(null, app.addCameraInfo);
		// The two new cells are new media views, and they need surfaces before any frame can be
		// drawn.
		surfaces(grid.get());
		// A cell's name comes from its stream, so waiting for both names shows that each cell
		// streams the camera placed there.
		Host.await("the added cells' frames", 10000, () -> "Parking PTZ".equals(name(grid.get(), 3)) && "Warehouse".equals(name(grid.get(), 1)));
		// Camera 2's motion-JPEG request carries the frame rate and quality set at the start of
		// the test.
		assertTrue(stub.getRequestLog().contains("GET /cameras/2/media?accept=video/x-motion-jpeg&width=160&height=235&fps=5&quality=60"));
		// The layout is read back from storage, not from the grid: cell 1 must hold camera 3
		// (Warehouse) and cell 3 camera 2 (Parking PTZ).
		CameraInfo[] saved = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(layout.getLayoutId(), true).cameraPositions;
		assertEquals(3, saved[1].getCameraId());
		assertEquals(2, saved[3].getCameraId());
	}

	@Test
	public void offlineServerIsRefusedAProxyChildConnectsOnTapAndPicksStopAtTheLayoutSize() throws Exception {
		// deadPort binds port 0 and closes the socket, so nothing listens on the number it
		// returns.
		int dead = deadPort();
		long gone = installServer(dead);
		// installProxy connects once to the stub's proxy port so that the proxy's children are
		// stored with it.
		long proxy = installProxy(stub.getProxyPort());
		CustomLayout layout = layout("One", 1, 1, gone, 1);
		ActivityController<ViewCamerasActivity> grid = startGrid(layout);

		ActivityController<AddCameraSelectServerActivity> servers = openAddCamera(grid);
		ListView serverList = servers.get().getListView();
		// Three rows are listed although one direct server and one proxy are installed, so the
		// proxy adds more than one row.
		assertEquals(3, serverList.getCount());
		shadowOf(serverList).performItemClick(0);
		// Tapping the unreachable server shows an alert instead of starting the camera list.
		assertEquals("The server is offline.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Row 1 is chosen if its label starts with "North", otherwise row 2.
		shadowOf(serverList).performItemClick(serverList.getItemAtPosition(1).toString().startsWith("North") ? 1 : 2);
		// The wait is longer here because the proxy's child connects only when its row is tapped.
		Intent picked = Host.awaitStarted(10000);
		servers.pause();
		ActivityController<AddCameraActivity> cameras = launch(picked);
		ListView cameraList = cameras.get().getListView();
		assertEquals(2, cameraList.getCount());
		// The layout has a single cell, so the second pick is refused: row 1 stays unchecked and
		// the maximum-cameras toast appears.
		shadowOf(cameraList).performItemClick(0);
		shadowOf(cameraList).performItemClick(1);
		assertFalse(cameraList.isItemChecked(1));
		assertEquals("You have selected the maximum number of cameras for your current view.", ShadowToast.getTextOfLatestToast());
		cameras.get().findViewById(R.id.doneButton).performClick();
		cameras.pause().stop().destroy();
		// The server list is resumed and then torn down at once, leaving the grid to resume.
		servers.resume().pause().stop().destroy();
		grid.resume();

		// The tap replaces cell 0's camera, which belonged to the unreachable server.
		press(grid.get(), 0, false);
		surfaces(grid.get());
		Host.await("the child's camera", 10000, () -> "Gate PTZ".equals(name(grid.get(), 0)));
		// The child's stream goes through the proxy under the /servers/1/ path.
		assertTrue(stub.getRequestLog().stream().anyMatch(r -> r.startsWith("GET /servers/1/cameras/1/media?accept=video/x-motion-jpeg")));
		CameraInfo saved = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(layout.getLayoutId(), true).cameraPositions[0];
		// The saved cell records the proxy as its server and 1 as the child server.
		assertEquals(proxy, saved.getServerId());
		assertEquals(1, saved.getChildServerId());
	}

	@Test
	public void aWaitingCameraWhoseServerIsGoneIsDroppedAfterTheCellBefore() {
		long server = installServer(stub.getHttpPort());
		CustomLayout layout = layout("Four", 2, 2, server, 1);
		ActivityController<ViewCamerasActivity> grid = startGrid(layout);
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		// The grid is paused, the queue is filled and the grid is resumed, which matches a return
		// from the add screens; the second entry names server id server + 1, which was never
		// installed.
		grid.pause();
		app.addCameraInfo = new LinkedList<>(List.of(new CameraInfo(-1, server, 2, null, null), new CameraInfo(-1, server + 1, 3, null, null)));
		grid.resume();
		assertEquals("Now select a location to add Parking PTZ", ShadowToast.getTextOfLatestToast());

		// Placing the first camera also drops the second, because its server does not exist, so
		// the queue ends as null with no further prompt.
		press(grid.get(), 3, false);
		assertEquals(null, app.addCameraInfo);
		// Cell 3 holds camera 2, the first queued entry.
		assertEquals(2, CustomLayoutDataSource.getInstance().getLayoutByLayoutId(layout.getLayoutId(), true).cameraPositions[3].getCameraId());
	}

	@Test
	public void touchesBesideEveryCellAreIgnored() {
		long server = installServer(stub.getHttpPort());
		ViewCamerasActivity grid = start(layout("Sixteen", 4, 4, server, 1));
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		app.addCameraInfo = new LinkedList<>(List.of(new CameraInfo(-1, server, 2, null, null)));
		// The dialog record is reset, so the null check below only sees dialogs opened by these
		// touches.
		ShadowAlertDialog.reset();
		// The point (-1, -1) lies outside every cell; the first call is a tap and the second a
		// long press.
		pressAt(grid, -1, -1, false);
		pressAt(grid, -1, -1, true);
		// The queued camera stays queued, and no dialog has opened.
		assertEquals(1, app.addCameraInfo.size());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * getChildAt counts only the rows currently laid out, so the row must be on screen.
	 */
	private static TextView caption(ListView cameraList, int row) {
		return cameraList.getChildAt(row).findViewById(R.id.itemCaption);
	}

	/**
	 * The cast fails if the cell holds a view that is not a BaseSecurityMediaView, such as an
	 * empty cell's snapshot view.
	 */
	private static String name(ViewCamerasActivity grid, int cell) {
		return ((BaseSecurityMediaView) grid.cameraGrid.getChildAt(cell)).getName();
	}
}

/*
 * Tests of the dialog that a long press on a grid cell opens. With rights and a reachable server
 * it lists six items; their effects show them to be, in order, remove, search, snapshot, share,
 * light and audio. Each item is checked against the NvrStub's request log, the storage directory,
 * the toast or the intent it starts. The second test covers refusals: a camera whose items answer
 * "Permission denied.", a cell on an unreachable server whose menu holds only "Remove camera", and
 * a snapshot that can't be saved.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The long-press options of a grid cell. */
@RunWith(RobolectricTestRunner.class)
public class GridOptionsTest extends GridSetup {

	@Test
	public void longPressOptionsActOnTheCellsCamera() {
		// Mounted external storage lets the snapshot below be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long server = installServer(stub.getHttpPort());
		// Cells 0, 1 and 2 hold cameras 1, 2 and 1, so cells 0 and 2 show the same camera for the
		// audio check.
		CustomLayout layout = layout("Four", 2, 2, server, 1, 2, 1);
		ViewCamerasActivity grid = start(layout);
		// Cells 0 and 2 must be streaming before their options can act on a live connection.
		Host.await("the streams", 10000, () -> view(grid, 0).getConnectionId() > 0 && view(grid, 2).getConnectionId() > 0);

		AlertDialog menu = options(grid, 0);
		ListView items = menu.getListView();
		assertEquals(6, items.getCount());
		assertEquals("Control Light", items.getItemAtPosition(4));
		assertEquals("Toggle Audio", items.getItemAtPosition(5));

		shadowOf(menu).clickOnItem(2);
		// The snapshot is written on another thread, so the file is awaited.
		Host.await("the saved snapshot", 10000, () -> snapshots().length == 1);
		File saved = snapshots()[0];
		assertEquals("Snapshot saved to: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// The saved snapshot decodes to an image 640 pixels wide.
		assertEquals(640, BitmapFactory.decodeFile(saved.getAbsolutePath()).getWidth());

		// Share starts a chooser that wraps a JPEG send intent, and the stream URI of that intent
		// points at a file that exists.
		shadowOf(options(grid, 0)).clickOnItem(3);
		Intent chooser = Host.awaitStarted(10000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

		// The light submenu's item 0 turns the light on (value 100) and item 1 turns it off (value
		// 0); the request log confirms the PUT that turned it off.
		shadowOf(options(grid, 0)).clickOnItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.await("the light on", 5000, () -> stub.getLightValue(0, 1) == 100);
		shadowOf(options(grid, 0)).clickOnItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.await("the light off", 5000, () -> stub.getLightValue(0, 1) == 0
				&& stub.getRequestLog().contains("PUT /cameras/1/light?lightvalue=0"));

		// Audio streams from one cell at a time: turning it on in cell 2 turns it off in cell 0.
		shadowOf(options(grid, 0)).clickOnItem(5);
		assertTrue(view(grid, 0).getAudioIsStreaming());
		shadowOf(options(grid, 2)).clickOnItem(5);
		assertFalse(view(grid, 0).getAudioIsStreaming());
		assertTrue(view(grid, 2).getAudioIsStreaming());
		// Cell 2 shows camera 1, so the audio request is for camera 1.
		Host.await("the audio stream", 5000, () -> stub.getRequestLog().stream().anyMatch(r -> r.startsWith("GET /cameras/1/media?accept=audio/basic")));

		// Search starts SearchSelectStartDateActivity with cell 1's camera id, 2.
		shadowOf(options(grid, 1)).clickOnItem(1);
		Intent search = Host.awaitStarted(5000);
		assertEquals(SearchSelectStartDateActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(2, search.getIntExtra("cameraId", 0));

		// Remove asks for confirmation; the positive button turns cell 1 into an empty snapshot
		// view and clears only position 1 in storage.
		shadowOf(options(grid, 1)).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await("the emptied cell", 5000, () -> grid.cameraGrid.getChildAt(1) instanceof CameraSnapshotView);
		assertNull(CustomLayoutDataSource.getInstance().getLayoutByLayoutId(layout.getLayoutId(), true).cameraPositions[1]);
		assertNotNull(CustomLayoutDataSource.getInstance().getLayoutByLayoutId(layout.getLayoutId(), true).cameraPositions[2]);
	}

	@Test
	public void optionsAreRefusedWithoutPermissionOrServerAndASnapshotWithoutStorage() throws Exception {
		int dead = deadPort();
		long server = installServer(stub.getHttpPort());
		// Camera 5 goes in cell 0 and camera 1 in cell 2.
		CustomLayout layout = layout("Four", 2, 2, server, 5, 0, 1);
		// Cell 1 is replaced with a camera on a second server at an unreachable port, and the
		// layout is saved again.
		layout.cameraPositions[1] = new CameraInfo(-1, installServer(dead), 1, null, null);
		CustomLayoutDataSource.getInstance().saveLayout(layout);
		ViewCamerasActivity grid = start(layout);

		// The menu still lists six items, and search, snapshot, light and audio are each refused;
		// the toast record is reset before each click so the latest toast belongs to that click.
		assertEquals(6, options(grid, 0).getListView().getCount());
		for (int item : new int[] { 1, 2, 4, 5 }) {
			ShadowToast.reset();
			shadowOf(options(grid, 0)).clickOnItem(item);
			assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(view(grid, 0).getAudioIsStreaming());

		// A cell on an unreachable server offers only removal.
		ListView offline = options(grid, 1).getListView();
		assertEquals(1, offline.getCount());
		assertEquals("Remove camera", offline.getItemAtPosition(0));

		// Unlike the first test, this one never sets storage to mounted, and the snapshot of cell
		// 2 ends in the failure toast.
		shadowOf(options(grid, 2)).clickOnItem(2);
		Host.await("the refused snapshot", 10000, () -> "Could not save snapshot...".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Each call long-presses the cell again and returns the newest dialog, so every item is
	 * clicked on a fresh menu.
	 */
	private static AlertDialog options(ViewCamerasActivity grid, int cell) {
		press(grid, cell, true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static BaseSecurityMediaView view(ViewCamerasActivity grid, int cell) {
		return (BaseSecurityMediaView) grid.cameraGrid.getChildAt(cell);
	}

	private static File[] snapshots() {
		// Only files whose names start with "Snapshot " count; listFiles returns null when the
		// directory can't be listed, which becomes an empty array.
		File[] files = new File(TouchViewMobile.getStorageDirectory()).listFiles((dir, name) -> name.startsWith("Snapshot "));
		return files == null ? new File[0] : files;
	}
}

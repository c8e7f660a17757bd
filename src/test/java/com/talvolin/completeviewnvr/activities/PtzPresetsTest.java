/*
 * Tests PTZPresetsActivity as it is reached from the single camera screen: listing presets,
 * renaming one, storing the camera's position and choosing a preset, all against the stub from the
 * base class. A second test runs the same screen while the stub is stopped. presets launches the
 * screen and waits for the first row's name. row and rename look up views in the populated list,
 * so populateItems must run again whenever the adapter reloads.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.PresetName;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The PTZ presets of the single camera screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PtzPresetsTest extends SingleCameraTestBase {

	/** Launches the presets screen and waits until its first row reads first. */
	private static PTZPresetsActivity presets(Intent intent, String first) {
		PTZPresetsActivity presets = Host.launch(intent);
		// The adapter may still be null at launch; the wait ends when it exists and its first row
		// reads first.
		Host.await("the preset names", 5000, () -> presets.getListAdapter() != null
				&& ((PresetName) presets.getListAdapter().getItem(0)).getDisplayName().equals(first));
		// Robolectric does not lay out the list, so the rows are populated here so that getChildAt
		// can return them.
		shadowOf(presets.getListView()).populateItems();
		return presets;
	}

	private static View row(PTZPresetsActivity presets, int position, int id) {
		// position is a child index, so it can only reach rows that were populated.
		return presets.getListView().getChildAt(position).findViewById(id);
	}

	/** Renames the first preset to name through the edit dialog. */
	private static void rename(PTZPresetsActivity presets, String name) {
		row(presets, 0, R.id.editPresetButton).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog's custom view is the text field itself.
		EditText field = (EditText) shadowOf(edit).getView();
		// a text field, so the keyboard types letters into it
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
		field.setText(name);
		// The positive button sends the new name to the server.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void presetsAreListedRenamedStoredAndGoneTo() {
		grid();
		ActivityController<ViewCameraActivity> controller = open(cell(1), "Parking PTZ");
		BaseSecurityMediaView view = controller.get().findViewById(R.id.singleMotionView);
		ShadowActivity single = shadowOf(controller.get());
		// clickMenuItem returns true when the menu handled the item. The presets screen is then
		// launched by hand from the captured intent, and the camera screen is paused as it would
		// be underneath it.
		assertTrue(single.clickMenuItem(R.id.ptzPresets));
		Intent request = single.getNextStartedActivityForResult().intent;
		controller.pause();
		PTZPresetsActivity presets = presets(request, "1 - Preset 1");
		// There are four presets, each shown as its number, a dash and its name.
		assertEquals(4, presets.getListAdapter().getCount());
		assertEquals("4 - Preset 4", ((PresetName) presets.getListAdapter().getItem(3)).getDisplayName());

		// rename preset 1 on the server: the list is reloaded from it
		long fetches = stub.getRequestLog().stream().filter(r -> r.contains("presetnames")).count();
		// Name fetches are counted before the rename, so the wait below can tell that the list was
		// fetched again.
		rename(presets, "Front Gate");
		// The server stores the plain name, while the list shows the numbered form.
		Host.await("the rename on the server and the list reloaded", 5000, () -> "Front Gate".equals(stub.getPresetNames(0, 2).get(0))
				&& stub.getRequestLog().stream().filter(r -> r.contains("presetnames")).count() > fetches);
		Host.await("the renamed list", 5000, () -> ((PresetName) presets.getListAdapter().getItem(0)).getDisplayName().equals("1 - Front Gate"));
		assertEquals(List.of("Front Gate", "Preset 2", "Preset 3", "Preset 4"), stub.getPresetNames(0, 2));

		// store the camera's position (home) in preset 2
		shadowOf(presets.getListView()).populateItems();
		// The adapter reloaded, so the rows were populated again before row looks them up.
		row(presets, 1, R.id.setPresetButton).performClick();
		// Storing a preset finishes the screen and reports the preset number in a toast.
		Host.await("the preset stored", 5000, presets::isFinishing);
		assertEquals("Preset 2 stored.", ShadowToast.getTextOfLatestToast());

		// choose preset 2: it returns to the camera, which goes there once its new stream's headers arrive
		PTZPresetsActivity again = presets(request, "1 - Front Gate");
		// A fresh presets screen is opened from the same request, and its names now start with the
		// renamed one.
		again.getListView().performItemClick(row(again, 1, R.id.presetLabel), 1, 1);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		// The result is passed back to the camera screen by hand, and resume then lets it act on
		// the result.
		single.receiveResult(request, Activity.RESULT_OK, shadowOf(again).getResultIntent());
		controller.resume();
		Host.await("the go-to preset", 10000, () -> ("method=put&dptz_id=" + view.getConnectionId()).equals(stub.getLastPtzMove(0, 2)));
		// Preset 2 holds the home position stored above, with all three coordinates at 0.
		assertArrayEquals(new double[] { 0, 0, 0 }, stub.getPtzPosition(0, 2), 0.001);

		// a digital PTZ camera offers neither storing nor renaming
		PTZPresetsActivity digital = presets(new Intent(request).putExtra("cameraId", 3), "1 - Preset 1");
		// Camera 3 is digital PTZ, so both row buttons are disabled.
		assertFalse(row(digital, 0, R.id.setPresetButton).isEnabled());
		assertFalse(row(digital, 0, R.id.editPresetButton).isEnabled());
	}

	@Test
	public void aServerThatStopsAnsweringGetsBlankNamesAndErrors() {
		grid();
		Intent request = new Intent(app, PTZPresetsActivity.class).putExtra("cameraId", 2).putExtra("childServerId", -1L)
				.putExtra("serverId", app.currentLayout.cameraPositions[1].getServerId());
		// Stopping the stub before launch makes the name fetch fail. The screen still lists four
		// rows, numbered but with blank names, and shows the load error.
		stub.stop();
		PTZPresetsActivity presets = presets(request, "1 - ");
		assertEquals(app.getString(R.string.load_preset_names_error), ShadowToast.getTextOfLatestToast());
		assertEquals(4, presets.getListAdapter().getCount());

		// The rename and the store are each refused with their own toast, and the refused store
		// still finishes the screen.
		rename(presets, "Front Gate");
		Host.await("the rename refused", 5000, () -> app.getString(R.string.set_preset_name_error).equals(ShadowToast.getTextOfLatestToast()));
		row(presets, 1, R.id.setPresetButton).performClick();
		Host.await("the store refused", 5000, () -> app.getString(R.string.set_preset_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(presets.isFinishing());
	}
}

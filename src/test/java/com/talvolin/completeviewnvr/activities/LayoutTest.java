/*
 * Robolectric tests of the layout screens reached from SettingsActivity: adding, listing,
 * reordering, editing and deleting layouts, arranging cameras, choosing a shape, choosing the
 * current layout and clearing it, plus one CameraGrid measure. @Before starts the app from
 * SplashActivity to the grid and keeps its controller, so resumeGrid can pause and resume it to
 * show what the grid looks like after a settings change. Preferences are clicked by title, and
 * each intent they start is built into the next activity by hand; results are handed back through
 * receiveResult. Three things must agree throughout: the rows in CustomLayoutDataSource,
 * app.currentLayout and the current layout id in app.settings.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amagtechnology.touchviewmobile.R;
import com.mobeta.android.dslv.DragSortListView;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.CameraGrid;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;

import nvrstub.NvrStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Layouts are added, listed, reordered, edited, deleted, reshaped, chosen and cleared. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

	private TouchViewMobile app;
	/**
	 * The grid controller is kept so that resumeGrid can rebuild the grid after layouts change in
	 * other activities.
	 */
	private ActivityController<ViewCamerasActivity> grid;
	private CustomLayoutDataSource layouts;

	/**
	 * The stub is started only by addStandInCells, so it stays null in the other tests.
	 */
	private NvrStub stub;

	@After
	public void stopStandIn() {
		// The null check lets tests that never start a stub pass through teardown.
		if (stub != null) {
			stub.stop();
		}
	}

	@Before
	public void startOnTheGrid() {
		app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		// Not a first run, so no demo server is added.
		app.getSharedPreferences("app", 0).edit().putBoolean("firstRunFlag", true).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash screen starts the grid itself; the intent it started is awaited for up to 20
		// s.
		grid = Robolectric.buildActivity(ViewCamerasActivity.class, Host.awaitStarted(20000)).setup();
		layouts = CustomLayoutDataSource.getInstance();
	}

	@Test
	public void addedLayoutIsStoredAndBecomesCurrentOnlyOnYes() {
		// This is the app's only layout at start, and it is current.
		long first = app.currentLayout.getLayoutId();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		AddCustomLayoutActivity add = Robolectric.buildActivity(AddCustomLayoutActivity.class, click(settings, "Add layout")).setup().get();
		add.findViewById(R.id.addCustomLayoutSaveButton).performClick();
		// Saving without a name shows the error toast and stores nothing, so one layout remains.
		assertEquals(add.getString(R.string.emptyLayoutNameError), ShadowToast.getTextOfLatestToast());
		assertEquals(1, layouts.getNumberOfLayouts());
		// The preselected size is 2x2; No keeps the current layout.
		((EditText) add.findViewById(R.id.addCustomLayoutNameTextField)).setText("Day");
		add.findViewById(R.id.addCustomLayoutSaveButton).performClick();
		// No still stores the new layout but leaves the current one unchanged, and the editor
		// finishes with RESULT_CANCELED.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
		assertEquals(first, app.settings.getCurrentLayoutId());
		// The new layout is stored second, after the first layout.
		CustomLayout day = layouts.getAllLayouts(false, false).get(1);
		assertEquals("Day 2x2", day.getName() + " " + day.getNumRows() + "x" + day.getNumCols());

		Intent addIntent = click(settings, "Add layout");
		add = Robolectric.buildActivity(AddCustomLayoutActivity.class, addIntent).setup().get();
		((EditText) add.findViewById(R.id.addCustomLayoutNameTextField)).setText("Night");
		// Size row 2 gives a 3x2 layout, as the assertions below show.
		tap(add.findViewById(R.id.addCustomLayoutSelectSizeListView), 2);
		add.findViewById(R.id.addCustomLayoutSaveButton).performClick();
		// Yes makes the new layout current.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		// Handing the editor's result back to settings makes settings finish too.
		shadowOf(settings).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		assertTrue(settings.isFinishing());

		CustomLayout stored = layouts.getLayoutByLayoutId(app.settings.getCurrentLayoutId(), false);
		assertEquals("Night", stored.getName());
		assertEquals(3, stored.getNumRows());
		assertEquals(2, stored.getNumCols());
		// Night is the third stored layout, so its index is 2.
		assertEquals(2, stored.getIndex());
		assertEquals(stored.getLayoutId(), app.currentLayout.getLayoutId());
		// A 3x2 layout gives the grid 6 cells.
		assertEquals(6, resumeGrid().getChildCount());
	}

	@Test
	public void layoutListReordersEditsAndDeletesFollowingTheCurrentLayout() {
		// d is the starting layout; a, b and c follow it in that stored order.
		long d = app.currentLayout.getLayoutId();
		long a = layouts.addLayout(new CustomLayout("A", 2, 2)).getLayoutId();
		long b = layouts.addLayout(new CustomLayout("B", 2, 2)).getLayoutId();
		long c = layouts.addLayout(new CustomLayout("C", 2, 2)).getLayoutId();
		EditCustomLayoutsActivity list = Robolectric.buildActivity(EditCustomLayoutsActivity.class,
				click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Edit layouts")).setup().get();
		DragSortListView view = (DragSortListView) list.findViewById(R.id.editCustomLayoutsListView);
		// assertOrder takes the current layout first and then the expected order.
		assertOrder(view, d, d, a, b, c);

		// Dragging C to the top moves the current layout down a row; a tap opens the editor and
		// leaves the check on the current layout.
		view.moveItem(3, 0);
		// After C moves to row 0, the current layout d moves to row 1, and its stored index
		// follows.
		assertOrder(view, d, c, d, a, b);
		// open() taps the row and checks that the started editor carries d's id.
		Intent edit = open(view, 1, d);
		assertOrder(view, d, c, d, a, b);
		EditCustomLayoutActivity editor = Robolectric.buildActivity(EditCustomLayoutActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.addCustomLayoutNameTextField)).setText("Home");
		// Size row 4 gives 4x4, which is the 16 cells checked below.
		tap(editor.findViewById(R.id.addCustomLayoutSelectSizeListView), 4);
		editor.findViewById(R.id.addCustomLayoutSaveButton).performClick();
		// Passing the result back refreshes the list and the current layout.
		finish(list, edit, editor);
		assertEquals("Home", view.getItemAtPosition(1).toString());
		assertEquals("Home", app.currentLayout.getName());
		assertEquals(4, app.currentLayout.getNumRows());
		assertEquals(4, layouts.getLayoutByLayoutId(d, false).getNumCols());
		assertEquals(16, resumeGrid().getChildCount());

		// Deleting one above the current layout, then the current one (to the next), then the
		// current last one (to the previous).
		delete(list, open(view, 0, c));
		// Removing C, the row above d, moves d back to row 0.
		assertOrder(view, d, d, a, b);
		delete(list, open(view, 0, d));
		// Deleting the current layout, d, makes the next one, a, current.
		assertOrder(view, a, a, b);
		// a moves below b, so it becomes the last row.
		view.moveItem(0, 1);
		assertOrder(view, a, b, a);
		delete(list, open(view, 1, a));
		// Deleting the last row while it is current makes the previous layout, b, current.
		assertOrder(view, b, b);
		assertEquals(b, app.settings.getCurrentLayoutId());
		// b was stored as 2x2, so the grid has 4 cells.
		assertEquals(4, resumeGrid().getChildCount());

		EditCustomLayoutActivity last = Robolectric.buildActivity(EditCustomLayoutActivity.class, open(view, 0, b)).setup().get();
		// With one layout left, the delete button is disabled.
		assertFalse(last.findViewById(R.id.addCustomLayoutDeleteButton).isEnabled());
	}

	@Test
	public void arrangeCamerasShowsSnapshotsSwapsTwoTappedCellsAndSaves() throws Exception {
		long server = addStandInCells();
		EditLayoutActivity arrange = Robolectric.buildActivity(EditLayoutActivity.class,
				click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Arrange cameras")).setup().get();
		CameraGrid cells = (CameraGrid) arrange.findViewById(R.id.editLayoutCameraGrid);
		// The current layout gives the arrange screen 4 cells.
		assertEquals(4, cells.getChildCount());
		// each cell's snapshot loads on a thread of its own, in no set order
		Host.await("the snapshots", 20000, () -> "Warehouse".equals(cell(cells, 3).getCameraName())
				&& "Lobby".equals(cell(cells, 0).getCameraName()));
		// Camera 3's snapshot was fetched as a JPEG from the stub.
		assertTrue(stub.getRequestLog().toString().contains("/cameras/3/media?accept=image/jpeg"));
		assertTrue(cell(cells, 3).getDrawable() instanceof BitmapDrawable);

		// A second tap on the selected cell deselects it; then two cells swap.
		cells.getChildAt(3).performClick();
		cells.getChildAt(3).performClick();
		cells.getChildAt(0).performClick();
		cells.getChildAt(2).performClick();
		assertEquals("Warehouse", cell(cells, 3).getCameraName());
		assertEquals("Lobby", cell(cells, 2).getCameraName());
		// The save item reports that it handled the click, and the screen finishes.
		assertTrue(shadowOf(arrange).clickMenuItem(R.id.save_camera_layout_button));
		assertTrue(arrange.isFinishing());
		CameraInfo[] stored = layouts.getLayoutByLayoutId(app.currentLayout.getLayoutId(), true).cameraPositions;
		// Storage matches the swap: cell 0 is empty, cell 2 holds camera 1 on the same server, and
		// cell 3 still holds camera 3.
		assertNull(stored[0]);
		assertEquals(1, stored[2].getCameraId());
		assertEquals(server, stored[2].getServerId());
		assertEquals(3, stored[3].getCameraId());
		CameraGrid shown = resumeGrid();
		// The grid shows the emptied cell 0 as a snapshot view and cell 2 as a media view.
		assertTrue(shown.getChildAt(0) instanceof CameraSnapshotView);
		assertFalse(shown.getChildAt(2) instanceof CameraSnapshotView);
	}

	@Test
	public void shapeChoiceCurrentChoiceAndClearFollowTheTaps() throws Exception {
		addStandInCells();
		SelectLayoutActivity shape = Robolectric.buildActivity(SelectLayoutActivity.class,
				click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Layout size")).setup().get();
		// Shape 0 is 1x2, and the camera in cell 0 survives the reshape.
		tap(shape.findViewById(R.id.gridview), 0);
		assertTrue(shape.isFinishing());
		CustomLayout stored = layouts.getLayoutByLayoutId(app.currentLayout.getLayoutId(), true);
		assertEquals(1, stored.getNumRows());
		assertEquals(2, stored.getNumCols());
		assertEquals(1, stored.cameraPositions[0].getCameraId());
		CameraGrid reshaped = resumeGrid();
		assertEquals(2, reshaped.getChildCount());
		assertFalse(reshaped.getChildAt(0) instanceof CameraSnapshotView);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clear layout opens a dialog rather than an activity, so click() returns null.
		assertNull(click(settings, "Clear layout"));
		button(AlertDialog.BUTTON_NEGATIVE);
		// No leaves the cells as they were.
		assertNotNull(layouts.getLayoutByLayoutId(app.currentLayout.getLayoutId(), true).cameraPositions[0]);
		click(settings, "Clear layout");
		// Yes clears every stored position and finishes settings.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		for (CameraInfo cell : layouts.getLayoutByLayoutId(app.currentLayout.getLayoutId(), true).cameraPositions) {
			assertNull(cell);
		}
		assertTrue(resumeGrid().getChildAt(0) instanceof CameraSnapshotView);

		// "Other" is 3x3 and stored second, so it sits in row 1 of the chooser.
		long other = layouts.addLayout(new CustomLayout("Other", 3, 3)).getLayoutId();
		SelectCustomLayoutActivity choose = Robolectric.buildActivity(SelectCustomLayoutActivity.class,
				click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Choose layout")).setup().get();
		// The chooser's list is the first child of the content view.
		ListView rows = (ListView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
		// The current layout is checked in row 0.
		assertEquals(0, rows.getCheckedItemPosition());
		tap(rows, 1);
		assertTrue(choose.isFinishing());
		assertEquals(other, app.currentLayout.getLayoutId());
		assertEquals(other, app.settings.getCurrentLayoutId());
		// A 3x3 layout gives the grid 9 cells.
		assertEquals(9, resumeGrid().getChildCount());
	}

	@Test
	public void anEditedNameAndSizeOutliveTheEditorBeingRecreated() {
		long d = app.currentLayout.getLayoutId();
		ActivityController<EditCustomLayoutActivity> editor = Robolectric.buildActivity(EditCustomLayoutActivity.class,
				new Intent(app, EditCustomLayoutActivity.class).putExtra("layoutId", d)).setup();
		((EditText) editor.get().findViewById(R.id.addCustomLayoutNameTextField)).setText("Home");
		tap(editor.get().findViewById(R.id.addCustomLayoutSelectSizeListView), 4);
		// the device turns
		editor.recreate();
		assertEquals("Home", ((EditText) editor.get().findViewById(R.id.addCustomLayoutNameTextField)).getText().toString());
		assertEquals(4, ((ListView) editor.get().findViewById(R.id.addCustomLayoutSelectSizeListView)).getCheckedItemPosition());
		editor.get().findViewById(R.id.addCustomLayoutSaveButton).performClick();
		CustomLayout saved = layouts.getLayoutByLayoutId(d, false);
		// After recreation, the save still stores the edited values, Home at 4x4, under the same
		// id.
		assertEquals("Home 4x4", saved.getName() + " " + saved.getNumRows() + "x" + saved.getNumCols());
	}

	@Test
	public void aGridGivenOneRowLaysItsCellsSideBySide() {
		CameraGrid row = new CameraGrid(app);
		for (int i = 0; i < 3; i++) {
			row.addView(new View(app));
		}
		row.setNumRows(1);
		// The grid is given exactly 300x100, so one row of three cells makes each cell 100 wide
		// and puts the third at left 200, top 0.
		row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 300, 100);
		assertEquals(3, row.getNumColumns());
		assertEquals(200, row.getChildAt(2).getLeft());
		assertEquals(0, row.getChildAt(2).getTop());
	}

	/** A server on the stand-in with Lobby in cell 0 and Warehouse in cell 3 of the current layout. */
	private long addStandInCells() throws Exception {
		stub = NvrStub.start();
		CVServer server = new CVServer("127.0.0.1", "" + stub.getHttpPort(), "demo", "demo", false);
		// The server is connected directly (the connection must succeed), stored, and also
		// registered in app.servers under its id.
		assertTrue(server.connect());
		ServerDataSource.getInstance().addServer(server, CVServerType.Server);
		app.servers.put(server.getServerId(), server);
		// Cells 0 and 3 of the current layout get cameras 1 and 3, and the layout is saved so that
		// other activities read them.
		app.currentLayout.cameraPositions[0] = new CameraInfo(-1, server.getServerId(), 1, "", "");
		app.currentLayout.cameraPositions[3] = new CameraInfo(-1, server.getServerId(), 3, "", "");
		layouts.saveLayout(app.currentLayout);
		return server.getServerId();
	}

	private static CameraSnapshotView cell(CameraGrid grid, int i) {
		return (CameraSnapshotView) grid.getChildAt(i);
	}

	/** The stored and listed order, every index stored, and the current layout checked at its row. */
	private void assertOrder(ListView view, long current, long... order) {
		// Each stored index must equal its position, and the listed names must follow the stored
		// order.
		List<CustomLayout> stored = layouts.getAllLayouts(false, false);
		assertEquals(order.length, stored.size());
		assertEquals(order.length, view.getCount());
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], stored.get(i).getLayoutId());
			assertEquals(i, stored.get(i).getIndex());
			assertEquals(stored.get(i).getName(), view.getItemAtPosition(i).toString());
			// Only the current layout's row is also checked against app.currentLayout and the
			// list's checked position.
			if (order[i] == current) {
				assertEquals(current, app.currentLayout.getLayoutId());
				assertEquals(i, app.currentLayout.getIndex());
				assertEquals(i, view.getCheckedItemPosition());
			}
		}
	}

	private static Intent open(ListView view, int position, long layoutId) {
		tap(view, position);
		// getNextStartedActivity returns the intent that the tap started, which must be the editor
		// for the given id.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EditCustomLayoutActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(layoutId, next.getLongExtra("layoutId", -1));
		return next;
	}

	private static void delete(Activity list, Intent edit) {
		// A fresh editor is built from the tapped row's intent and deleted; finish() then hands
		// its result to the list.
		EditCustomLayoutActivity editor = Robolectric.buildActivity(EditCustomLayoutActivity.class, edit).setup().get();
		editor.findViewById(R.id.addCustomLayoutDeleteButton).performClick();
		finish(list, edit, editor);
	}

	/** Hands the finished editor's result back to the list, as the system does. */
	private static void finish(Activity list, Intent edit, Activity editor) {
		assertTrue(editor.isFinishing());
		// The request intent, the result code and the result data go back to the list as the
		// system would deliver them.
		shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private CameraGrid resumeGrid() {
		// Pausing and resuming makes the grid rebuild from whatever the other activities changed.
		grid.pause().resume();
		return (CameraGrid) grid.get().findViewById(R.id.cameraGrid);
	}

	/** Clicks the preference with that title as a user does and returns what it started. */
	private static Intent click(SettingsActivity settings, String title) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The root adapter flattens the preference screen into rows, so a row's position is the
		// item position that is clicked.
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && title.equals(((Preference) adapter.getItem(i)).getTitle())) {
				// getNextStartedActivity is null when the preference opens a dialog instead of an
				// activity.
				settings.getListView().performItemClick(null, i, adapter.getItemId(i));
				return shadowOf(settings).getNextStartedActivity();
			}
		}
		// An unknown title fails the test instead of silently doing nothing.
		throw new AssertionError("no preference " + title);
	}

	private static void tap(View list, int position) {
		AbsListView lv = (AbsListView) list;
		// The row view is built through the adapter because the row may not be laid out yet;
		// idling the main looper then runs the work that the click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void button(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The dialog's button is clicked and the looper is idled, so the click's posted effects
		// land before the next assertion.
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}

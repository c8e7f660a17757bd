/*
 * Checks configuration export and import end to end: through the settings screens against a stub
 * server, then through JSONHelper directly. It also checks the ConfigImportAdapter rules that fit
 * imported layouts and camera values to supported ones. The first test drives the dialogs with
 * SettingsSteps. The next two set up the application object and the database by hand, and the last
 * needs no app state.
 */
package com.talvolin.completeviewnvr.activities;

import static com.talvolin.completeviewnvr.activities.SettingsSteps.answer;
import static com.talvolin.completeviewnvr.activities.SettingsSteps.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.ConfigImportAdapter;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.JSONHelper;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import nvrstub.NvrStub;

/** Export and import of the configuration, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the text now in the open dialog's edit field, which shows what the app filled in or
	 * kept.
	 */
	private static String typed() {
		return ((EditText) shadowOf(SettingsSteps.dialog()).getView()).getText().toString();
	}

	/**
	 * Taps the export entry and accepts the name dialog with the given file name. A password or
	 * overwrite prompt follows.
	 */
	private static void export(SettingsActivity settings, String name) {
		SettingsSteps.tap(settings, settings.getString(R.string.key_export_configuration));
		answer(name, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void exportThenImportReplacesTheConfigurationAndTheAppReloadsIt() throws Exception {
		NvrStub stub = NvrStub.start();
		try {
			SettingsSteps.seed(stub.getHttpPort(), 1, 2);
			// Quality 45 is stored before the grid starts, so the export carries it, and the
			// import must undo the later change to 75.
			app().getSharedPreferences("cv_cameras", Context.MODE_PRIVATE).edit().putString("quality", "45").commit();
			ActivityController<ViewCamerasActivity> grid = SettingsSteps.startToGrid();
			SettingsActivity settings = SettingsSteps.openSettings(grid).get();

			SettingsSteps.tap(settings, settings.getString(R.string.key_export_configuration));
			// The name dialog offers a default file name.
			assertEquals("NVR Viewer Config.cfg", typed());
			// A name inside a folder that does not exist is rejected with a toast, and the dialog
			// comes back holding what was typed.
			answer("missing/Backup.cfg", DialogInterface.BUTTON_POSITIVE);
			SettingsSteps.awaitToast(settings.getString(R.string.export_filename_invalid));
			assertEquals("missing/Backup.cfg", typed());
			answer("Backup.cfg", DialogInterface.BUTTON_POSITIVE);
			answer("secret", DialogInterface.BUTTON_POSITIVE);
			SettingsSteps.awaitToast(settings.getString(R.string.export_success));
			File file = new File(TouchViewMobile.getStorageDirectory(), "Backup.cfg");
			// The seeded layout's name must not appear in the file's raw bytes, so the export is
			// not plain text.
			assertFalse(new String(Files.readAllBytes(file.toPath())).contains("Seeded"));
			// The same name again asks to overwrite it.
			export(settings, "Backup.cfg");
			assertEquals(settings.getString(R.string.file_overwrite_warning), shadowOf(SettingsSteps.dialog()).getMessage());
			answer(null, DialogInterface.BUTTON_POSITIVE);
			// Accepting the overwrite leads to the password prompt again.
			answer("secret", DialogInterface.BUTTON_POSITIVE);
			SettingsSteps.awaitToast(settings.getString(R.string.export_success));

			// Then the configuration changes, and the export is imported from a folder of the storage one.
			File folder = new File(TouchViewMobile.getStorageDirectory(), "Old");
			folder.mkdirs();
			assertTrue(file.renameTo(new File(folder, "Backup.cfg")));
			// A second server, a second layout and a changed quality make the state differ from
			// the export, so the effect of the import can be seen.
			ServerDataSource.getInstance().addServer(new CVServer("127.0.0.1", "1", "x", "x", false), CVServerType.Server);
			CustomLayoutDataSource.getInstance().addLayout(new CustomLayout("Later", 1, 2));
			app().settings.setCameraQuality(75);
			SettingsSteps.tap(settings, settings.getString(R.string.key_import_configuration));
			ImportConfigurationActivity top = SettingsSteps.launchForResult(settings);
			ListView list = top.getListView();
			// The storage directory now holds only the Old folder, so the top list has a single
			// row.
			assertEquals(1, list.getCount());
			list.performItemClick(null, 0, 0);
			// Tapping a folder opens a further import screen for that folder, passing its path in
			// the "path" extra.
			ImportConfigurationActivity nested = SettingsSteps.launchForResult(top);
			assertEquals(folder.getPath(), nested.getIntent().getStringExtra("path"));

			nested.getListView().performItemClick(null, 0, 0);
			answer("wrong", DialogInterface.BUTTON_POSITIVE);
			SettingsSteps.awaitToast(settings.getString(R.string.import_failure));
			// A wrong password leaves both servers and both layouts in place, and the folder
			// screen stays open for another try.
			assertEquals(2, ServerDataSource.getInstance().getTotalNumberOfServers());
			assertEquals(2, CustomLayoutDataSource.getInstance().getNumberOfLayouts());
			assertFalse(nested.isFinishing());

			nested.getListView().performItemClick(null, 0, 0);
			answer("secret", DialogInterface.BUTTON_POSITIVE);
			SettingsSteps.awaitToast(settings.getString(R.string.import_success));
			// Results are handed back one screen at a time, innermost first, after which the
			// settings screen finishes.
			SettingsSteps.returnResult(top, nested);
			SettingsSteps.returnResult(settings, top);
			assertTrue(settings.isFinishing());

			// Back on the grid, the app reloads through SplashActivity.
			grid.restart().resume();
			// Resuming the grid after an import starts SplashActivity, which loads the imported
			// state again.
			assertEquals(SplashActivity.class.getName(), Host.awaitStarted(5000).getComponent().getClassName());
			SettingsSteps.startToGrid();
			assertEquals(1, app().servers.size());
			CVServer server = app().servers.get(1L);
			// Only the exported server is left, with the stub's port, so the extra server was
			// replaced rather than merged in.
			assertEquals("" + stub.getHttpPort(), server.getHostPort());
			assertTrue(server.isValid());
			assertEquals(1, CustomLayoutDataSource.getInstance().getNumberOfLayouts());
			assertEquals("Seeded", app().currentLayout.getName());
			assertEquals(2, app().currentLayout.cameraPositions[1].getCameraId());
			assertEquals(1, app().currentLayout.cameraPositions[1].getServerId());
			// The quality is 45 again, not the 75 set after the export.
			assertEquals(45, app().settings.getCameraQuality());
		} finally {
			stub.stop();
		}
	}

	@Test
	public void roundTripRenumbersServersAndProxyCellsAndAWrongPasswordChangesNothing() {
		TouchViewMobile app = app();
		app.settings = new Settings(app);
		TouchViewMobile.db = DBManager.getInstance(app).getWritableDatabase();
		ServerDataSource servers = ServerDataSource.getInstance();
		// This server is deleted below, leaving a gap in the ids that the import closes.
		CVServer gone = servers.addServer(new CVServer("a.test", "8080", "u", "p", false), CVServerType.Server);
		CVServer direct = servers.addServer(new CVServer("b.test", "8443", "u", "p", true), CVServerType.Server);
		CVProxyServer proxy = (CVProxyServer) servers.addServer(new CVProxyServer("c.test", "4260", "u", "p", false), CVServerType.Proxy);
		servers.deleteServerByServerId(gone.getServerId());
		app.servers = servers.getAllServers();
		app.proxyServers = servers.getAllProxyServers();
		CustomLayout second = new CustomLayout("Second", 1, 2);
		second.setIndex(1);
		// The second cell is a camera behind the proxy, with child server id 2 and camera 1, as
		// read back below.
		second.cameraPositions = new CameraInfo[] { new CameraInfo(-1, direct.getServerId(), 5, null, null),
				new CameraInfo(-1, proxy.getServerId(), 2, 1, null, null) };
		CustomLayout first = new CustomLayout("First", 2, 2);
		first.setIndex(0);
		CustomLayoutDataSource layouts = CustomLayoutDataSource.getInstance();
		// The layouts are added out of index order, and the import returns them by index, with
		// First ahead of Second.
		layouts.addLayout(second);
		layouts.addLayout(first);
		app.settings.setPTZSpeed(500);
		// An empty string means success, while a failure returns a message.
		assertEquals("", JSONHelper.exportSettings(app, "Round.cfg", "pw"));
		String path = JSONHelper.getConfigurationFile("Round.cfg").getPath();

		app.settings.setPTZSpeed(10);
		// The password is case sensitive, so "PW" fails and nothing changes: the server count and
		// the PTZ speed of 10 both stay.
		assertEquals("Configuration import failed.", JSONHelper.importSettings(app, path, "PW"));
		assertEquals(2, servers.getTotalNumberOfServers());
		assertEquals(10, app.settings.getPTZSpeed());

		assertEquals("", JSONHelper.importSettings(app, path, "pw"));
		assertEquals(500, app.settings.getPTZSpeed());
		// Server ids start from 1 again: b.test, still secure, becomes server 1, and the proxy
		// c.test becomes 2.
		CVServer b = servers.getAllServers().get(1L);
		assertEquals("b.test", b.getHostAddress());
		assertTrue(b.getSecure());
		assertEquals("c.test", servers.getAllProxyServers().get(2L).getHostAddress());
		List<CustomLayout> imported = layouts.getAllLayouts(true, false);
		assertEquals("First", imported.get(0).getName());
		// The current layout points at the first imported layout by its new id.
		assertEquals(imported.get(0).getLayoutId(), app.settings.getCurrentLayoutId());
		CameraInfo[] cells = imported.get(1).cameraPositions;
		// Cell server ids follow the renumbering. The direct cell names server 1 with no child
		// (-1), and the proxy cell names proxy 2 while keeping child 2 and camera 1.
		assertArrayEquals(new long[] { 1, -1, 5 }, new long[] { cells[0].getServerId(), cells[0].getChildServerId(), cells[0].getCameraId() });
		assertArrayEquals(new long[] { 2, 2, 1 }, new long[] { cells[1].getServerId(), cells[1].getChildServerId(), cells[1].getCameraId() });
	}

	@Test
	public void aConfigurationWithoutLayoutsIsExportedAndImported() {
		TouchViewMobile app = app();
		app.settings = new Settings(app);
		TouchViewMobile.db = DBManager.getInstance(app).getWritableDatabase();
		app.servers = ServerDataSource.getInstance().getAllServers();
		app.proxyServers = ServerDataSource.getInstance().getAllProxyServers();
		// With no layouts, both calls still succeed and no layout is created.
		assertEquals("", JSONHelper.exportSettings(app, "Empty.cfg", "pw"));
		assertEquals("", JSONHelper.importSettings(app, JSONHelper.getConfigurationFile("Empty.cfg").getPath(), "pw"));
		assertEquals(0, CustomLayoutDataSource.getInstance().getNumberOfLayouts());
	}

	@Test
	public void importAdaptsLayoutsAndCameraSettingsToSupportedValues() {
		CustomLayout large = new CustomLayout("Wall", 5, 5);
		large.cameraPositions = new CameraInfo[25];
		for (int i = 0; i < 25; i++) {
			large.cameraPositions[i] = new CameraInfo(-1, 1, i, null, null);
		}
		List<CustomLayout> split = ConfigImportAdapter.adaptCustomLayout(large);
		// The 25 cells split into a 4x4 layout holding cameras 0 to 15 and a second layout, three
		// columns wide, that takes the nine left over, 16 to 24. The cell after those is empty.
		assertEquals(2, split.size());
		assertEquals("Wall - 1", split.get(0).getName());
		assertEquals(4, split.get(0).getNumRows());
		assertEquals(15, split.get(0).cameraPositions[15].getCameraId());
		assertEquals("Wall - 2", split.get(1).getName());
		assertEquals(3, split.get(1).getNumCols());
		assertEquals(24, split.get(1).cameraPositions[8].getCameraId());
		assertNull(split.get(1).cameraPositions[9]);

		CustomLayout wide = new CustomLayout("Wide", 3, 2);
		// A 3x2 layout is already supported, so the same object comes back.
		assertSame(wide, ConfigImportAdapter.adaptCustomLayout(wide).get(0));
		// The nearest supported value; a tie keeps the lower one.
		assertEquals(10, ConfigImportAdapter.adaptCameraFrameRate(12));
		// Under the same rule, 60 becomes 45 and 400 becomes 500.
		assertEquals(45, ConfigImportAdapter.adaptCameraImageQuality(60));
		assertEquals(500, ConfigImportAdapter.adaptCameraPTZSpeed(400));
	}
}

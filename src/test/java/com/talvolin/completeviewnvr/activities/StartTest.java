/*
 * Checks that a fresh install, with nothing seeded, starts SplashActivity and has it start
 * ViewCamerasActivity within 20 seconds. It then checks the database and layout state Splash left:
 * the four tables exist, and a single 2x2 layout is current both in the settings and in the app's
 * in-memory layout. Last, it launches the grid and checks that its camera grid is shown.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh install starts through SplashActivity and reaches the camera grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallReachesTheGridOnTheDefaultLayout() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = Host.awaitStarted(20000);
		assertEquals(ViewCamerasActivity.class.getName(), next.getComponent().getClassName());

		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		// sqlite_master lists every table in the app's database, and the names are joined with a
		// trailing space.
		Cursor tables = TouchViewMobile.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		StringBuilder names = new StringBuilder();
		while (tables.moveToNext()) {
			names.append(tables.getString(0)).append(' ');
		}
		tables.close();
		for (String table : new String[] { "servers", "layouts", "layoutinfo", "childserverinfo" }) {
			// Because of the trailing space, a check for "layouts " cannot match inside
			// "layoutinfo ".
			assertTrue(names.toString(), names.toString().contains(table + " "));
		}
		CustomLayout stored = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app.settings.getCurrentLayoutId(), true);
		assertNotNull(stored);
		assertEquals(1, CustomLayoutDataSource.getInstance().getNumberOfLayouts());
		assertEquals(2, stored.getNumRows());
		assertEquals(2, stored.getNumCols());
		// The app's in-memory current layout must be the same stored layout the settings point to.
		assertEquals(stored.getLayoutId(), app.currentLayout.getLayoutId());

		ViewCamerasActivity grid = Host.launch(next);
		assertTrue(grid.findViewById(com.amagtechnology.touchviewmobile.R.id.cameraGrid).isShown());
	}
}

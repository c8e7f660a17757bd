package com.talvolin.completeviewnvr.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.AppUpdater;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.SurfaceHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import nvrstub.NvrStub;

/**
 * The grid tests' install: the stand-in, a configuration an earlier run of the app left (servers,
 * layouts, the current layout), then the app's own start from SplashActivity to the grid, and a
 * user's touches.
 */
abstract class GridSetup {

	protected NvrStub stub;

	@Before
	public void startStub() throws Exception {
		stub = NvrStub.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** A loopback port where nothing listens. */
	static int deadPort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** An app that has run before: settings, database and one direct server on the given port. */
	static long installServer(int port) {
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		app.settings = new Settings(app);
		app.settings.setLastRunAppVersion(new AppUpdater(app).getCurrentVersion());
		app.settings.setFirstRunFlag();
		TouchViewMobile.db = DBManager.getInstance(app).getWritableDatabase();
		CVServer server = new CVServer("127.0.0.1", String.valueOf(port), "demo", "demo", false);
		server.setName("Stand-in NVR");
		return ServerDataSource.getInstance().addServer(server, CVServerType.Server).getServerId();
	}

	/** A proxy added as the add-server screen leaves it: connected once, stored with its children. */
	static long installProxy(int port) {
		CVProxyServer proxy = new CVProxyServer("127.0.0.1", String.valueOf(port), "demo", "demo", false);
		proxy.connect();
		return ServerDataSource.getInstance().addServer(proxy, CVServerType.Proxy).getServerId();
	}

	/** A stored layout whose cells hold the direct server's cameras (0 = empty cell). */
	static CustomLayout layout(String name, int rows, int cols, long serverId, int... cameraIds) {
		CustomLayout layout = new CustomLayout(name, rows, cols);
		layout.cameraPositions = new CameraInfo[16];
		for (int i = 0; i < cameraIds.length; i++) {
			if (cameraIds[i] > 0) {
				layout.cameraPositions[i] = new CameraInfo(-1, serverId, cameraIds[i], null, null);
			}
		}
		return CustomLayoutDataSource.getInstance().addLayout(layout);
	}

	/** Starts the app on the given current layout and returns the grid with surfaces for its cells. */
	static ViewCamerasActivity start(CustomLayout current) {
		return startGrid(current).get();
	}

	/** The same start, giving the grid's lifecycle to the test as the system drives it. */
	static ActivityController<ViewCamerasActivity> startGrid(CustomLayout current) {
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		app.settings.setCurrentLayoutId(current.getLayoutId());
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = Host.awaitStarted(20000);
		ActivityController<ViewCamerasActivity> grid = Robolectric.buildActivity(ViewCamerasActivity.class, next).setup();
		surfaces(grid.get());
		return grid;
	}

	/** Opens the grid menu's add camera screen as the system does, the grid leaving the screen. */
	static ActivityController<AddCameraSelectServerActivity> openAddCamera(ActivityController<ViewCamerasActivity> grid) {
		shadowOf(grid.get()).clickMenuItem(R.id.add_camera);
		grid.pause();
		return launch(Host.awaitStarted(5000));
	}

	/** Creates, starts and resumes the activity an intent names, keeping its lifecycle. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch(Intent intent) {
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives every media view of the grid its surface, as the device does when cells are shown. */
	static void surfaces(ViewCamerasActivity grid) {
		SurfaceHost.createAll(grid.cameraGrid, 160, 120, new java.util.ArrayList<>());
	}

	/** A finger sliding across the middle of a view from x to x over ms. */
	static void swipe(View view, float fromX, float toX, long ms) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		touch(view, down, down, MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 4; i++) {
			touch(view, down, down + ms * i / 4, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y);
		}
		touch(view, down, down + ms, MotionEvent.ACTION_UP, toX, y);
	}

	/** A tap (held 0 ms) or long press on the middle of a child of the grid, with the time the detector waits after it. */
	static void press(ViewCamerasActivity grid, int cell, boolean longPress) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View child = grid.cameraGrid.getChildAt(cell);
		int[] grid0 = new int[2], at = new int[2];
		grid.cameraGrid.getLocationOnScreen(grid0);
		child.getLocationOnScreen(at);
		pressAt(grid, at[0] - grid0[0] + child.getWidth() / 2f, at[1] - grid0[1] + child.getHeight() / 2f, longPress);
	}

	/** The same at a point of the grid, given in the grid's own coordinates. */
	static void pressAt(ViewCamerasActivity grid, float x, float y, boolean longPress) {
		long down = SystemClock.uptimeMillis();
		touch(grid.cameraGrid, down, down, MotionEvent.ACTION_DOWN, x, y);
		if (longPress) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		}
		touch(grid.cameraGrid, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	/** One touch event at a point of a view, given in the view's own coordinates. */
	private static void touch(View view, long down, long time, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		MotionEvent raw = MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0);
		raw.setLocation(x, y);
		view.dispatchTouchEvent(raw);
		raw.recycle();
	}
}

package com.talvolin.completeviewnvr.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.SurfaceHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nvrstub.NvrStub;

/** The single camera tests' install, against a stand-in of their own, and a user's touches. */
abstract class SingleCameraTestBase {

	protected NvrStub stub;
	protected TouchViewMobile app;

	@Before
	public void startStandIn() throws Exception {
		stub = NvrStub.start();
		app = (TouchViewMobile) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStandIn() {
		stub.stop();
	}

	/**
	 * A returning user's install started from SplashActivity: the stand-in's server with Lobby,
	 * Parking PTZ, an empty cell and Warehouse in a 2x2 layout, PTZ speed 40.
	 */
	protected ViewCamerasActivity grid() {
		app.settings = new Settings(app);
		app.settings.setLastRunAppVersion(11);
		app.settings.setFirstRunFlag();
		app.settings.setPTZSpeed(40);
		TouchViewMobile.db = DBManager.getInstance(app).getWritableDatabase();
		CVServer server = ServerDataSource.getInstance().addServer(
				new CVServer("127.0.0.1", "" + stub.getHttpPort(), "demo", "demo", false), CVServerType.Server);
		CustomLayout layout = new CustomLayout("Site", 2, 2);
		layout.cameraPositions = new CameraInfo[16];
		int[] cams = { 1, 2, 0, 3 };
		for (int i = 0; i < 4; i++) {
			layout.cameraPositions[i] = cams[i] == 0 ? null : new CameraInfo(-1, server.getServerId(), cams[i], null, null);
		}
		app.settings.setCurrentLayoutId(CustomLayoutDataSource.getInstance().addLayout(layout).getLayoutId());
		Robolectric.buildActivity(SplashActivity.class).setup();
		ViewCamerasActivity grid = Host.launch(Host.awaitStarted(30000));
		Host.await("the grid's cells", 5000, () -> app.cameraSecurityViews[1] != null);
		return grid;
	}

	/** The intent the grid gives a tapped cell. */
	protected Intent cell(int gridIndex) {
		return new Intent(app, ViewCameraActivity.class).putExtra("gridIndex", gridIndex);
	}

	/**
	 * Opens the single camera screen, its surface made before it resumes as a device would, and
	 * waits for a frame of the named camera unless name is null.
	 */
	protected static ActivityController<ViewCameraActivity> open(Intent intent, String name) {
		ActivityController<ViewCameraActivity> controller = Robolectric.buildActivity(ViewCameraActivity.class, intent).create();
		if (controller.get().isFinishing()) {
			return controller;
		}
		BaseSecurityMediaView view = controller.get().findViewById(R.id.singleMotionView);
		SurfaceHost.create(view, 480, 800);
		controller.start().resume().visible();
		if (name != null) {
			Host.await("a frame of " + name, 10000, () -> name.equals(view.getName()));
		}
		return controller;
	}

	/** Dispatches a touch event of one or two pointers (x0, y0[, x1, y1]) at downTime + ms. */
	protected static boolean touch(View view, long downTime, long ms, int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			at[i].pressure = 1;
			at[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, downTime + ms, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		boolean handled = view.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}

	protected static boolean touch(View view, int action, float x, float y) {
		return touch(view, SystemClock.uptimeMillis(), 0, action, x, y);
	}

	/** A quick horizontal swipe across the middle of a view. */
	protected static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, 0, MotionEvent.ACTION_DOWN, fromX, 400);
		touch(view, t, 20, MotionEvent.ACTION_MOVE, (2 * fromX + toX) / 3, 400);
		touch(view, t, 40, MotionEvent.ACTION_MOVE, (fromX + 2 * toX) / 3, 400);
		touch(view, t, 50, MotionEvent.ACTION_UP, toX, 400);
	}

	/** Two fingers at x 200 and 400 moving apart by 2 * step, steps times. */
	protected static void pinch(View view, int step, int steps) {
		long t = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, t, 0, MotionEvent.ACTION_DOWN, 200, 400);
		touch(view, t, 10, MotionEvent.ACTION_POINTER_DOWN | second, 200, 400, 400, 400);
		for (int i = 1; i <= steps; i++) {
			touch(view, t, 10 + 20 * i, MotionEvent.ACTION_MOVE, 200 - step * i, 400, 400 + step * i, 400);
		}
		touch(view, t, 30 + 20 * steps, MotionEvent.ACTION_POINTER_UP | second, 200 - step * steps, 400, 400 + step * steps, 400);
		touch(view, t, 40 + 20 * steps, MotionEvent.ACTION_UP, 200 - step * steps, 400);
	}
}

/*
 * Drives the app one screen at a time under Robolectric. Each pass launches an intent, prints the
 * screen's name and view tree, then waits for the intent the app starts next. When the camera grid
 * appears, it first attaches surfaces to the cells, runs the looper for a set time, prints each
 * cell's frame count and stops. Host does the launching and the looper work, and dump walks the
 * view tree.
 */
package com.talvolin.completeviewnvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvolin.completeviewnvr.activities.SplashActivity;
import com.talvolin.completeviewnvr.activities.ViewCamerasActivity;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.SurfaceHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start as its host runs it (the README's start command, not part of the test suite):
 * launches SplashActivity, lets the main looper and the app's threads work, follows every screen
 * the app opens and prints what each one shows, until the camera grid has streamed for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Robolectric reports external storage as mounted from here on, as a device with storage
		// would.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.amagtechnology.touchviewmobile", SplashActivity.class.getName());
		while (true) {
			Activity activity = Host.launch(intent);
			System.out.println("== screen: " + activity.getClass().getSimpleName());
			if (activity instanceof ViewCamerasActivity) {
				// The run time comes from the launcher.seconds system property and is 5 when that
				// is unset.
				long seconds = Long.getLong("launcher.seconds", 5);
				List<SurfaceHost> surfaces = SurfaceHost.createAll(activity.getWindow().getDecorView(), 320, 240, new ArrayList<>());
				long end = System.currentTimeMillis() + seconds * 1000;
				// The timeout is one second longer than the wait, so the condition turns true
				// first. With 5 s, the loop polls for 5 s and would fail only after 6 s.
				Host.await("the grid to stream", seconds * 1000 + 1000, () -> System.currentTimeMillis() > end);
				for (SurfaceHost surface : surfaces) {
					System.out.println("  cell drew " + surface.posted.get() + " frames in " + seconds + " s");
				}
			}
			dump(activity.getWindow().getDecorView(), "  ");
			if (activity instanceof ViewCamerasActivity) {
				return;
			}
			// Any other screen must open the next one within 60 s, or awaitStarted fails the run.
			intent = Host.awaitStarted(60000);
		}
	}

	private static void dump(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			// Not every id has a resource entry name, and in that case the numeric id is printed
			// instead.
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
			line.append(" [").append(((Spinner) view).getSelectedItem()).append(']');
		}
		if (view instanceof BaseSecurityMediaView) {
			BaseSecurityMediaView media = (BaseSecurityMediaView) view;
			line.append(" camera \"").append(media.getName()).append("\" connection ").append(media.getConnectionId());
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

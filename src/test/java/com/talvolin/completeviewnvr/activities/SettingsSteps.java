package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.WeakHashMap;

/** The user's steps through Settings and its dialogs, shared by the settings, configuration and developer tests. */
final class SettingsSteps {

	private static final Map<Activity, Integer> REQUEST_CODES = new WeakHashMap<>();

	private SettingsSteps() { }

	static TouchViewMobile app() {
		return (TouchViewMobile) RuntimeEnvironment.getApplication();
	}

	/** What an earlier run of this version left: its demo add done, and a server on the port with a 2x2 layout of the cameras. */
	static void seed(int port, int... cameras) {
		app().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
				.putInt("lastRunAppVersion", 11).putBoolean("firstRunFlag", true).commit();
		if (port == 0) {
			return;
		}
		TouchViewMobile.db = DBManager.getInstance(app()).getWritableDatabase();
		CVServer server = ServerDataSource.getInstance().addServer(
				new CVServer("127.0.0.1", "" + port, "demo", "demo", false), CVServerType.Server);
		CustomLayout layout = new CustomLayout("Seeded", 2, 2);
		layout.cameraPositions = new CameraInfo[16];
		for (int i = 0; i < cameras.length; i++) {
			layout.cameraPositions[i] = new CameraInfo(-1, server.getServerId(), cameras[i], null, null);
		}
		layout = CustomLayoutDataSource.getInstance().addLayout(layout);
		app().getSharedPreferences("cv_layout", Context.MODE_PRIVATE).edit()
				.putLong("currentLayoutId", layout.getLayoutId()).commit();
	}

	/** Starts the app through SplashActivity up to the grid. */
	static ActivityController<ViewCamerasActivity> startToGrid() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = Host.awaitStarted(20000);
		assertEquals(ViewCamerasActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ViewCamerasActivity.class, next).setup();
	}

	/** Opens Settings from the grid's menu; the grid goes to the background. */
	static ActivityController<SettingsActivity> openSettings(ActivityController<ViewCamerasActivity> grid) {
		assertTrue(shadowOf(grid.get()).clickMenuItem(R.id.settings));
		Intent next = Host.awaitStarted(5000);
		grid.pause().stop();
		return Robolectric.buildActivity(SettingsActivity.class, next).setup();
	}

	static SettingsActivity startToSettings() {
		return openSettings(startToGrid()).get();
	}

	/** Taps the preference row with this key, as the user taps it in the list. */
	static void tap(PreferenceActivity settings, String key) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Whether Settings lists a row with this key. */
	static boolean shows(PreferenceActivity settings, String key) {
		return settings.getPreferenceScreen().findPreference(key) != null;
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	/** Types into the dialog's text field (when given) and presses one of its buttons. */
	static void answer(String text, int button) {
		AlertDialog dialog = dialog();
		if (text != null) {
			((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
		}
		ShadowToast.reset();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a toast with this text. */
	static void awaitToast(String text) {
		Host.await("toast " + text, 20000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the activity the parent just started for a result. */
	static <T extends Activity> T launchForResult(Activity parent) {
		Intent next = Host.awaitStarted(5000);
		int requestCode = shadowOf(parent).getNextStartedActivityForResult().requestCode;
		T child = Host.launch(next);
		REQUEST_CODES.put(child, requestCode);
		return child;
	}

	/** Hands a finished activity's result back to the one that started it, as the system does. */
	static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).callOnActivityResult(REQUEST_CODES.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}

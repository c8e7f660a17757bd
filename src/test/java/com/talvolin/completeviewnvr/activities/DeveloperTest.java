/*
 * Walks the developer options on the real screens. Seven taps on the About version turn them on.
 * The developer screen then rejects bad input, adds a range of local test servers and deletes
 * every server, and its switch hides the entry again. The test moves between screens with
 * SettingsSteps and Host, and its checks read both the database and the application object.
 */
package com.talvolin.completeviewnvr.activities;

import static com.talvolin.completeviewnvr.activities.SettingsSteps.app;
import static com.talvolin.completeviewnvr.activities.SettingsSteps.shows;
import static com.talvolin.completeviewnvr.activities.SettingsSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** About turns the developer options on; they add test servers, delete all servers, and hide again. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperTest {

	@Test
	public void aboutEnablesDeveloperOptionsWhichAddAndDeleteServersAndHideAgain() {
		SettingsSteps.seed(1, 3);
		ActivityController<SettingsActivity> controller = SettingsSteps.openSettings(SettingsSteps.startToGrid());
		SettingsActivity settings = controller.get();
		String devOptions = settings.getString(R.string.key_dev_options);
		// The entry is hidden until About has been used.
		assertFalse(shows(settings, devOptions));

		tap(settings, settings.getString(R.string.key_about));
		AboutActivity about = SettingsSteps.launchForResult(settings);
		ViewGroup lines = (ViewGroup) shadowOf(about).getContentView();
		assertEquals("NVR Viewer", ((TextView) lines.getChildAt(0)).getText().toString());
		TextView version = (TextView) lines.getChildAt(1);
		assertEquals("Version 1.1", version.getText().toString());
		// Six taps are not enough, and the screen finishes only on the seventh.
		for (int i = 0; i < 6; i++) {
			version.performClick();
		}
		assertFalse(about.isFinishing());
		version.performClick();
		// The RESULT_OK reaches Settings, which shows a toast and the entry.
		SettingsSteps.returnResult(settings, about);
		SettingsSteps.awaitToast("Developer options enabled.");
		assertTrue(shows(settings, devOptions));
		assertTrue(app().settings.getShowDeveloperOptions());

		tap(settings, devOptions);
		DeveloperOptionsActivity developer = Host.launch(Host.awaitStarted(5000));
		tap(developer, developer.getString(R.string.key_add_test_servers));
		AddTestServersActivity add = SettingsSteps.launchForResult(developer);
		add.findViewById(R.id.testServerActionButton).performClick();
		// Pressing the button with every field empty brings up an error dialog, which must be
		// dismissed before going on.
		assertEquals("Host name / port range must not be blank.", shadowOf(SettingsSteps.dialog()).getMessage());
		SettingsSteps.dialog().dismiss();
		((EditText) add.findViewById(R.id.testServerHostAddressTextField)).setText(" 127.0.0.1");
		((EditText) add.findViewById(R.id.testServerHostPortStartTextField)).setText("9000");
		((EditText) add.findViewById(R.id.testServerHostPortStopTextField)).setText("99999999999");
		// A stop port beyond the int range fails to parse, so the message is about numbers.
		add.findViewById(R.id.testServerActionButton).performClick();
		assertEquals("Ports must be numbers.", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.testServerHostPortStopTextField)).setText("9002");
		add.findViewById(R.id.testServerActionButton).performClick();
		Host.await("the test servers", 10000, add::isFinishing);
		SettingsSteps.returnResult(developer, add);
		SettingsSteps.awaitToast("Added 3 test servers.");
		// That is three test servers plus the seeded one, both in the database and in the app's
		// map.
		assertEquals(4, ServerDataSource.getInstance().getTotalNumberOfServers());
		assertEquals(4, app().servers.size());
		assertTrue(app().containsServer("127.0.0.1", "9002", "", CVServerType.Server));

		tap(developer, developer.getString(R.string.key_delete_servers));
		SettingsSteps.answer(null, DialogInterface.BUTTON_POSITIVE);
		SettingsSteps.awaitToast("All servers deleted.");
		assertEquals(0, ServerDataSource.getInstance().getTotalNumberOfServers());
		assertTrue(app().servers.isEmpty());
		// Deleting all servers also empties the layout cell that pointed at one, both in memory
		// and in the stored layout.
		assertNull(app().currentLayout.cameraPositions[0]);
		assertNull(CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app().currentLayout.getLayoutId(), true).cameraPositions[0]);

		// The switch hides the entry when Settings shows again.
		tap(developer, "showDeveloperOptions");
		assertFalse(app().settings.getShowDeveloperOptions());
		// Once Settings is paused and resumed, the entry is gone.
		controller.pause().resume();
		assertFalse(shows(settings, devOptions));
	}
}

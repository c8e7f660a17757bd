/*
 * Drives AddServerActivity under Robolectric against the NvrStub server that ServerScreens starts
 * before each test. Each test fills the form with save or press and reads the dialog that follows.
 * It then checks the result in three places: the message shown, the rows kept by ServerDataSource
 * and CustomLayoutDataSource, and the in-memory maps app.servers and app.proxyServers. Certificate
 * tests use the HTTPS ports of the stub and read the trust store file through storedCertificates.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nvrstub.NvrStub;

/** Adding a server or a proxy through AddServerActivity, its error paths and its certificate prompts. */
public class ServerJobsTest extends ServerScreens {

	/**
	 * Runs the activity through create, start and resume so its views exist before a test touches
	 * them; each call gives a new screen with an empty form.
	 */
	AddServerActivity addServerScreen() {
		return Robolectric.buildActivity(AddServerActivity.class).setup().get();
	}

	/**
	 * Turns every stored layout into "name rowsxcols", so a layout named Default with 2 rows and 2
	 * columns becomes "Default 2x2".
	 */
	List<String> layoutNames() {
		List<String> names = new ArrayList<>();
		for (CustomLayout layout : CustomLayoutDataSource.getInstance().getAllLayouts(true, true)) {
			names.add(layout.getName() + " " + layout.getNumRows() + "x" + layout.getNumCols());
		}
		// A null comparator sorts by String natural order, so the assertions do not depend on the
		// order the data source returns.
		names.sort(null);
		return names;
	}

	@Test
	public void addsADirectServerWithAutoLayouts() {
		// The checkbox must be set before the spinner for the largest layout size is shown; the
		// isShown check proves the checkbox toggles it.
		AddServerActivity screen = addServerScreen();
		((CheckBox) screen.findViewById(R.id.autoLayoutCheckbox)).setChecked(true);
		assertTrue(screen.findViewById(R.id.maxLayoutSizeSpinner).isShown());
		((Spinner) screen.findViewById(R.id.maxLayoutSizeSpinner)).setSelection(0);
		// Runs pending main-looper tasks so the spinner's selection callback has fired before Save
		// is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		// Host, user and password carry spaces to check how the form cleans them: " local host "
		// is stored as "localhost" with its inner space gone, and "demo " as "demo".
		AlertDialog done = save(screen, " local host ", stub.getHttpPort(), " demo ", "demo ", false);
		assertEquals("Stand-in NVR added successfully!", message(done));

		Map<Long, CVServer> stored = ServerDataSource.getInstance().getAllServers();
		assertEquals(1, stored.size());
		CVServer server = stored.values().iterator().next();
		assertEquals("localhost", server.getHostAddress());
		assertEquals(String.valueOf(stub.getHttpPort()), server.getHostPort());
		assertEquals("demo", server.getUsername());
		assertEquals("demo", server.getPassword());
		assertEquals("Stand-in NVR", server.getName());
		// The in-memory map, keyed by the new id, must hold a connected server, not only a stored
		// row.
		assertTrue(app.servers.get(server.getServerId()).isValid());
		assertTrue(stub.getRequestLog().contains("GET /cameras?accept=application/json"));
		// Reads the servers table directly, past ServerDataSource, to check that the address and
		// password columns do not hold the plain text the data source hands back.
		Cursor raw = TouchViewMobile.db.rawQuery("SELECT address, password FROM servers", null);
		assertTrue(raw.moveToFirst());
		assertFalse(new String(raw.getBlob(0)).contains("localhost"));
		assertFalse(new String(raw.getBlob(1)).contains("demo"));
		raw.close();

		// the four online cameras with live view, two to a 1x2 layout
		assertEquals("[Default 2x2, Stand-in NVR - 1 1x2, Stand-in NVR - 2 1x2]", layoutNames().toString());
		// Collects the camera id of every filled cell across all layouts; empty cells are null and
		// skipped, and every filled cell must point at the new server.
		List<Integer> cells = new ArrayList<>();
		for (CustomLayout layout : CustomLayoutDataSource.getInstance().getAllLayouts(true, true)) {
			for (CameraInfo cell : layout.cameraPositions) {
				if (cell != null) {
					assertEquals(server.getServerId(), cell.getServerId());
					cells.add(cell.getCameraId());
				}
			}
		}
		// Sorted so only the set of ids is compared, not how they are spread over the layouts.
		cells.sort(null);
		assertEquals("[1, 2, 3, 5]", cells.toString());

		// Pressing OK on the success dialog closes the add screen.
		click(done, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void addsAProxyWithItsChildServersAndTheirWarnings() {
		// Position 1 of the type spinner picks a proxy; once the looper idles, the port field
		// holds 4260.
		AddServerActivity screen = addServerScreen();
		((Spinner) screen.findViewById(R.id.serverTypeSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4260", ((EditText) screen.findViewById(R.id.serverHostPortTextField)).getText().toString());
		((CheckBox) screen.findViewById(R.id.autoLayoutCheckbox)).setChecked(true);
		// The proxy connects, and its children's licence warnings are gathered into one error
		// message rather than stopping the add.
		AlertDialog done = save(screen, "localhost", stub.getProxyPort(), "demo", "demo", false);
		// both children report a licence the app does not accept
		assertEquals("The following errors occurred:\n - The server license does not allow this app.", message(done));

		// Children of a proxy are not stored as direct servers. The servers table stays empty, and
		// the children are reached through proxy.servers under ids 1 and 2.
		assertEquals(0, ServerDataSource.getInstance().getAllServers().size());
		CVProxyServer proxy = ServerDataSource.getInstance().getAllProxyServers().values().iterator().next();
		assertEquals("Stand-in Proxy", proxy.getName());
		assertEquals("North Site (demo)", proxy.servers.get(1L).getName());
		assertEquals("South Site", proxy.servers.get(2L).getName());
		assertTrue(app.proxyServers.containsKey(proxy.getServerId()));
		// one layout per child server (the user shows server details), sized to its online cameras
		assertEquals("[Default 2x2, North Site (demo) - 1 1x2, South Site - 1 1x2]", layoutNames().toString());

		// a user that child 2 refuses: the proxy's own wording of the authentication error
		screen = addServerScreen();
		((Spinner) screen.findViewById(R.id.serverTypeSpinner)).setSelection(1);
		// With another user the same proxy counts as a new one and is added, so the map ends with
		// two proxies.
		shadowOf(Looper.getMainLooper()).idle();
		// Each warning gets its own " - " line: first the limited user's, then the licence one.
		done = save(screen, "localhost", stub.getProxyPort(), NvrStub.LIMITED_USER, NvrStub.LIMITED_PASSWORD, false);
		assertEquals("The following errors occurred:\n - User limited may not use every server of this proxy: ask its administrator.\n"
				+ " - The server license does not allow this app.", message(done));
		assertEquals(2, app.proxyServers.size());
	}

	@Test
	public void refusesBlankFieldsDuplicatesWrongPasswordsAndOldServers() {
		// One screen takes several failing saves. A username of spaces counts as blank, a wrong
		// password is reported only as a failed connection, and the legacy account's server is
		// refused for its version.
		AddServerActivity screen = addServerScreen();
		assertEquals("Host name / host port / username must not be blank.", message(save(screen, "localhost", stub.getHttpPort(), "  ", "demo", false)));
		assertEquals("Could not connect to server.", message(save(screen, "localhost", stub.getHttpPort(), "demo", "wrong", false)));
		assertEquals("The server's version does not meet the minimum requirement of 3.8.1.0.",
				message(save(screen, "localhost", stub.getHttpPort(), NvrStub.LEGACY_USER, NvrStub.LEGACY_PASSWORD, false)));
		// None of the failures may leave a server in memory or in the database.
		assertTrue(app.servers.isEmpty());
		assertEquals(0, ServerDataSource.getInstance().getTotalNumberOfServers());

		assertEquals("Stand-in NVR added successfully!", message(save(screen, "localhost", stub.getHttpPort(), "demo", "demo", false)));
		// Counted after the successful add, so the duplicate attempt below can be shown to send no
		// request.
		int requests = stub.getRequestLog().size();
		screen = addServerScreen();
		// Host and user that differ only in letter case still count as a duplicate, and the check
		// runs before any network call, as the unchanged request count shows.
		assertEquals("You cannot add duplicate servers.", message(save(screen, "LOCALHOST", stub.getHttpPort(), "Demo", "demo", false)));
		assertEquals(requests, stub.getRequestLog().size());
		// the same host and user as a proxy is another server
		((Spinner) screen.findViewById(R.id.serverTypeSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The proxy type with the same host, port and user passes the duplicate check and then
		// fails to connect, so only the first server stays stored.
		assertEquals("Could not connect to server.", message(save(screen, "localhost", stub.getHttpPort(), "demo", "demo", false)));
		assertEquals(1, ServerDataSource.getInstance().getTotalNumberOfServers());
	}

	@Test
	public void anAnswerThatCameWhileTheScreenWasAwayIsShownWhenItReturns() throws Exception {
		// Port 0 takes any free port. The socket never answers on its own, and the 10 s accept
		// timeout keeps the test from hanging if no request arrives.
		try (ServerSocket silent = new ServerSocket(0)) {
			silent.setSoTimeout(10000);
			// The controller is kept so the screen can be paused and resumed.
			ActivityController<AddServerActivity> screen = Robolectric.buildActivity(AddServerActivity.class).setup();
			press(screen.get(), "127.0.0.1", silent.getLocalPort(), "demo", "demo", false);
			// Blocks until the add thread connects, so the pause below happens while its request
			// is open.
			Socket request = silent.accept();
			screen.pause();
			// the server answers while the user is in another app
			answerNotFound(request);
			// Waits up to 20 s for AddServerThread to end, so its result arrives while the
			// activity is paused.
			Host.awaitThreadsEnd("AddServerThread", 20000);
			// Resuming must show the result held back during the pause; the 404 reply is reported
			// as a failed connection.
			screen.resume();
			assertEquals("Could not connect to server.", message(awaitDialog()));
		}
	}

	@Test
	public void aCameraEntryWithoutItsStateIsLeftOutAndTheServerStillConnects() {
		// getJSON is overridden so connect parses this fixed reply: camera 1 has no state field,
		// camera 2 is online.
		CVServer server = new CVServer("127.0.0.1", "1", "demo", "demo", false) {
			@Override
			protected String getJSON() {
				return "{\"servers\":[{\"address\":\"127.0.0.1\",\"name\":\"NVR\",\"cameras\":[{\"id\":1,\"name\":\"Lobby\"},"
						+ "{\"id\":2,\"name\":\"Yard\",\"state\":\"online\"}]}]}";
			}
		};
		// connect still succeeds, and only camera 2 is kept.
		assertTrue(server.connect());
		assertEquals("[2]", server.getCameras().keySet().toString());
	}

	@Test
	public void trustsAnUntrustedCertificateOnlyWhenTheUserSaysYes() throws Exception {
		// An untrusted certificate on the HTTPS port makes Save ask first whether to trust it.
		AddServerActivity screen = addServerScreen();
		AlertDialog prompt = save(screen, "localhost", stub.getHttpsPort(), "demo", "demo", true);
		assertEquals("The server's certificate is not trusted. Trust it and connect?", message(prompt));
		// The info dialog must show CN=localhost, and closing it leads back to the same prompt.
		prompt = throughCertificateInfo(prompt, "localhost");
		assertEquals("The server's certificate is not trusted. Trust it and connect?", message(prompt));
		// Answering no drops the add with a toast and stores no certificate.
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Certificate not trusted; the server was not added.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.servers.isEmpty());
		assertEquals(0, storedCertificates().size());

		// All nulls keep the form's values, so this repeats the same HTTPS save. The second reset
		// makes awaitDialog wait for the dialog after the click, not for the prompt.
		prompt = save(screen, null, null, null, null, true);
		ShadowAlertDialog.reset();
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Stand-in NVR added successfully!", message(awaitDialog()));
		// Answering yes stores the certificate under the alias host:port and marks the server
		// secure.
		assertEquals("[localhost:" + stub.getHttpsPort() + "]", storedCertificates().toString());
		assertTrue(app.servers.values().iterator().next().getSecure());
	}

	@Test
	public void refusesCertificatesWithAWrongNameOrPastTheirDates() {
		// A certificate with the wrong name is refused outright, with no choice to trust it. Its
		// info still shows the subject wrong-name.invalid and leads back to the same error.
		AddServerActivity screen = addServerScreen();
		AlertDialog error = save(screen, "localhost", stub.getWrongNamePort(), "demo", "demo", true);
		assertEquals("The server's certificate does not match its host name.", message(error));
		error = throughCertificateInfo(error, "wrong-name.invalid");
		assertEquals("The server's certificate does not match its host name.", message(error));

		assertEquals("The server's certificate has expired.", message(save(screen, "localhost", stub.getExpiredPort(), "demo", "demo", true)));
		// Neither refusal adds a server or stores a certificate.
		assertTrue(app.servers.isEmpty());
		assertEquals(0, storedCertificates().size());
	}
}

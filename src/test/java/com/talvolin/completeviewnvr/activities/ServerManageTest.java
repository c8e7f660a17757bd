/*
 * Exercises the screens that manage stored servers and trusted certificates: the
 * EditServersActivity list, edit and delete in EditServerActivity, and EditCertificatesActivity.
 * Servers are written straight through ServerDataSource with store, and splash then reloads them
 * into the app before a list is built. row finds a server's list row by id, and shown reduces that
 * row to "name @ address colour" from its status bullet. certificateOf fetches the certificate
 * NvrStub presents on a port, so tests can fill the trust store without the add screens. Form and
 * dialog steps come from ServerScreens.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The server list, editing and deleting a server; the trusted certificates. */
public class ServerManageTest extends ServerScreens {

	/**
	 * Returns what addServer gives back; its getServerId is the key the tests use for the list
	 * rows, the maps and the layout cells.
	 */
	CVServer store(CVServer server, CVServerType type) {
		return ServerDataSource.getInstance().addServer(server, type);
	}

	/** The row of the server list that shows a server, laid out as the list shows it. */
	static View row(ListView list, long serverId) {
		// Scans the adapter in order. getView with no recycled view inflates a fresh row, so the
		// row reflects the current state; if no item has the id, the test fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((CVServer) list.getAdapter().getItem(i)).getServerId() == serverId) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row for server " + serverId);
	}

	static String shown(View row) {
		ImageButton bullet = row.findViewById(R.id.serverStatusButton);
		// Robolectric records which drawable resource a Drawable was made from; that id maps to a
		// colour name, or "?" for any other resource.
		int res = shadowOf(bullet.getDrawable()).getCreatedFromResId();
		String status = res == R.drawable.bullet_green_icon ? "green" : res == R.drawable.bullet_red_icon ? "red" : res == R.drawable.bullet_yellow_icon ? "yellow" : "?";
		return ((TextView) row.findViewById(R.id.serverNameLabel)).getText() + " @ "
				+ ((TextView) row.findViewById(R.id.serverAddressLabel)).getText() + " " + status;
	}

	@Test
	public void listsRefreshesEditsAndDeletesServers() throws Exception {
		// The socket is opened on a free port and closed again, so deadPort is a port nothing
		// listens on any more, for a server that cannot connect.
		int deadPort;
		try (ServerSocket free = new ServerSocket(0)) {
			deadPort = free.getLocalPort();
		}
		CVServer nvr = store(new CVServer("localhost", "" + stub.getHttpPort(), "demo", "demo", false), CVServerType.Server);
		CVServer gone = store(new CVServer("127.0.0.1", "" + deadPort, "demo", "demo", false), CVServerType.Server);
		CVServer proxy = store(new CVProxyServer("localhost", "" + stub.getProxyPort(), "demo", "demo", false), CVServerType.Proxy);
		CustomLayoutDataSource layouts = CustomLayoutDataSource.getInstance();
		// Puts camera 1 of nvr and of gone in the first two cells of the current layout, and
		// camera 2 of nvr in cell 3 of a second layout. Deleting nvr can then be checked to clear
		// only its own cells, in both layouts.
		CustomLayout current = layouts.getLayoutByLayoutId(app.currentLayout.getLayoutId(), true);
		current.cameraPositions[0] = new CameraInfo(-1, nvr.getServerId(), 1, "", "");
		current.cameraPositions[1] = new CameraInfo(-1, gone.getServerId(), 1, "", "");
		layouts.saveLayout(current);
		CustomLayout other = new CustomLayout("Other", 2, 2);
		other.cameraPositions = new CameraInfo[16];
		other.cameraPositions[3] = new CameraInfo(-1, nvr.getServerId(), 2, "", "");
		other = layouts.addLayout(other);
		// After the reload, the list must show nvr green, gone red under the name OFFLINE, and the
		// proxy yellow, also named OFFLINE.
		splash();

		EditServersActivity list = Robolectric.buildActivity(EditServersActivity.class).setup().get();
		ListView rows = list.getListView();
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Stand-in NVR @ localhost green", shown(row(rows, nvr.getServerId())));
		assertEquals("OFFLINE @ 127.0.0.1 red", shown(row(rows, gone.getServerId())));
		assertEquals("OFFLINE @ localhost yellow", shown(row(rows, proxy.getServerId())));

		// The refresh finishes off the main thread. Host.await polls until the proxy is valid,
		// then the looper is idled so the list redraws before the row is rebuilt.
		row(rows, proxy.getServerId()).findViewById(R.id.refreshServerButton).performClick();
		Host.await("the proxy's refresh", 20000, () -> app.proxyServers.get(proxy.getServerId()).isValid());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stand-in Proxy @ localhost green", shown(row(rows, proxy.getServerId())));
		// Cleared so the await below cannot match a toast left by an earlier step.
		ShadowToast.reset();
		row(rows, gone.getServerId()).findViewById(R.id.refreshServerButton).performClick();
		// Refreshing the server on the closed port must end in a failure toast.
		Host.await("the refresh's toast", 20000, () -> "Unable to connect to server.".equals(ShadowToast.getTextOfLatestToast()));

		// The row click starts an edit screen, which must be picked up within 1 s and is then
		// launched; the form shows the stored host, port and password.
		row(rows, nvr.getServerId()).performClick();
		EditServerActivity edit = Host.launch(Host.awaitStarted(1000));
		assertEquals("localhost", ((EditText) edit.findViewById(R.id.serverHostAddressTextField)).getText().toString());
		assertEquals("" + stub.getHttpPort(), ((EditText) edit.findViewById(R.id.serverHostPortTextField)).getText().toString());
		assertEquals("demo", ((EditText) edit.findViewById(R.id.serverPasswordTextField)).getText().toString());
		assertFalse(((CheckBox) edit.findViewById(R.id.secureCheckbox)).isChecked());
		// Only the port and the secure box change. The HTTPS port brings up the trust prompt, and
		// the reset before the click lets awaitDialog pick up the success dialog.
		AlertDialog saved = save(edit, null, stub.getHttpsPort(), null, null, true);
		ShadowAlertDialog.reset();
		click(saved, DialogInterface.BUTTON_POSITIVE);
		saved = awaitDialog();
		assertEquals("Stand-in NVR saved successfully!", message(saved));
		// Both the stored row and the server in app.servers take the new port and the secure flag.
		CVServer stored = ServerDataSource.getInstance().getAllServers().get(nvr.getServerId());
		assertEquals("" + stub.getHttpsPort(), stored.getHostPort());
		assertTrue(stored.getSecure());
		assertTrue(app.servers.get(nvr.getServerId()).getSecure());
		click(saved, DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());

		list = Robolectric.buildActivity(EditServersActivity.class).setup().get();
		row(list.getListView(), nvr.getServerId()).performClick();
		edit = Host.launch(Host.awaitStarted(1000));
		// Delete removes the server from memory and storage and clears each layout cell that
		// pointed at it, in the current layout and in the stored "Other" layout. gone's cell
		// stays, and layoutDirty is set.
		edit.findViewById(R.id.serverDeleteButton).performClick();
		assertEquals("Server deleted successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		assertFalse(app.servers.containsKey(nvr.getServerId()));
		assertEquals(1, ServerDataSource.getInstance().getAllServers().size());
		assertNull(app.currentLayout.cameraPositions[0]);
		assertEquals(gone.getServerId(), app.currentLayout.cameraPositions[1].getServerId());
		assertNull(layouts.getLayoutByLayoutId(other.getLayoutId(), true).cameraPositions[3]);
		assertTrue(app.layoutDirty);
	}

	@Test
	public void theListClosesWhenEitherMapOfServersIsMissing() {
		// Only the proxy map is cleared, yet the list refuses to open and closes itself with a
		// toast.
		app.proxyServers = null;
		EditServersActivity screen = Robolectric.buildActivity(EditServersActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals("No servers loaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void revalidatesAnEditedServerOnItsErrorPaths() {
		CVServer nvr = store(new CVServer("localhost", "" + stub.getHttpPort(), "demo", "demo", false), CVServerType.Server);
		// The server is put in app.servers and the screen is opened with its id as the serverId
		// extra.
		app.servers.put(nvr.getServerId(), nvr);
		Intent open = new Intent(app, EditServerActivity.class).putExtra("serverId", nvr.getServerId());
		EditServerActivity edit = Host.launch(open);
		// A username of spaces counts as blank, a wrong password is reported as a failed
		// connection, and the legacy account is refused for its version; only the end of that
		// message is checked.
		assertEquals("Host name / host port / username must not be blank.", message(save(edit, null, null, " ", null, false)));
		assertEquals("Could not connect to server.", message(save(edit, null, null, "demo", "wrong", false)));
		assertTrue(message(save(edit, null, null, "legacy", "legacy", false)).contains("does not meet the minimum requirement of 3.8.1.0."));
		// The expired certificate is refused, and declining the trust prompt ends the edit with
		// the add screen's toast. None of these paths touches the stored row: the password stays
		// demo, the port stays HTTP and secure stays off.
		assertEquals("The server's certificate has expired.", message(save(edit, null, stub.getExpiredPort(), "demo", "demo", true)));
		AlertDialog prompt = save(edit, null, stub.getHttpsPort(), null, null, true);
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Certificate not trusted; the server was not added.", ShadowToast.getTextOfLatestToast());
		CVServer stored = ServerDataSource.getInstance().getAllServers().get(nvr.getServerId());
		assertEquals("demo", stored.getPassword());
		assertEquals("" + stub.getHttpPort(), stored.getHostPort());
		assertFalse(stored.getSecure());

		// a proxy keeps its type; a user that one child refuses is saved with both warnings
		CVServer proxy = store(new CVProxyServer("localhost", "" + stub.getProxyPort(), "demo", "demo", false), CVServerType.Proxy);
		app.proxyServers.put(proxy.getServerId(), (CVProxyServer) proxy);
		edit = Host.launch(new Intent(app, EditServerActivity.class).putExtra("serverId", proxy.getServerId()));
		Spinner type = edit.findViewById(R.id.serverTypeSpinner);
		// The spinner shows the proxy type and is disabled, so an edit cannot change a server's
		// type.
		assertEquals(1, type.getSelectedItemPosition());
		assertFalse(type.isEnabled());
		// The child warnings do not stop this save: the new username is stored, and the proxy
		// keeps its name.
		assertEquals("The following errors occurred:\n - User limited may not use every server of this proxy: ask its administrator.\n"
				+ " - The server license does not allow this app.", message(save(edit, null, null, "limited", "limited", false)));
		assertEquals("limited", ServerDataSource.getInstance().getAllProxyServers().get(proxy.getServerId()).getUsername());
		assertEquals("Stand-in Proxy", app.proxyServers.get(proxy.getServerId()).getName());
	}

	/** The certificate the stand-in shows on a port. */
	X509Certificate certificateOf(int port) throws Exception {
		// A one-element array lets the anonymous trust manager hand the chain out of its callback.
		X509Certificate[][] seen = new X509Certificate[1][];
		SSLContext context = SSLContext.getInstance("TLS");
		// This trust manager accepts any chain and only records it, so the handshake completes for
		// untrusted, wrong-name or expired certificates alike.
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				seen[0] = chain;
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// startHandshake is needed because nothing is read or written. Closing the socket
		// afterwards is enough, and seen[0][0] is the server's own certificate, first in the
		// chain.
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
			socket.startHandshake();
		}
		return seen[0][0];
	}

	@Test
	public void showsAndDeletesTrustedCertificates() throws Exception {
		// Fills the in-memory store with two aliases of the form host:port and saves it to the
		// file, so the screen lists certificates without any connection. The host in the second
		// alias, other, is not the certificate's own name.
		CVServer.trustedCertificateStore.setCertificateEntry("localhost:" + stub.getHttpsPort(), certificateOf(stub.getHttpsPort()));
		CVServer.trustedCertificateStore.setCertificateEntry("other:" + stub.getWrongNamePort(), certificateOf(stub.getWrongNamePort()));
		assertTrue(CertificateManager.getInstance().saveTrustedCertificateStore(CVServer.trustedCertificateStore));

		EditCertificatesActivity screen = Robolectric.buildActivity(EditCertificatesActivity.class).setup().get();
		ListView list = screen.getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		// The list shows each certificate's common name, not its alias. The position of
		// wrong-name.invalid is taken before sorting because it is the adapter position to click.
		int wrong = names.indexOf("wrong-name.invalid");
		names.sort(null);
		assertEquals("[localhost, wrong-name.invalid]", names.toString());

		// Each reset before a click makes awaitDialog return the dialog that click opens.
		ShadowAlertDialog.reset();
		shadowOf(list).performItemClick(wrong);
		AlertDialog info = awaitDialog();
		assertCertificateInfo(info, "wrong-name.invalid");
		ShadowAlertDialog.reset();
		// Negative on the info dialog asks to delete, and negative on the confirmation goes back
		// to the info dialog. The second attempt confirms with positive.
		click(info, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog confirm = awaitDialog();
		assertEquals("Delete this certificate?", message(confirm));
		ShadowAlertDialog.reset();
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		info = awaitDialog();
		ShadowAlertDialog.reset();
		click(info, DialogInterface.BUTTON_NEGATIVE);
		click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Certificate deleted.", ShadowToast.getTextOfLatestToast());
		// Only the localhost entry remains, in the list and in the file.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("[localhost:" + stub.getHttpsPort() + "]", storedCertificates().toString());

		ShadowAlertDialog.reset();
		// Deleting the last certificate closes the screen with a toast and empties the file.
		shadowOf(list).performItemClick(0);
		info = awaitDialog();
		ShadowAlertDialog.reset();
		click(info, DialogInterface.BUTTON_NEGATIVE);
		click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("No trusted certificates.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertTrue(storedCertificates().isEmpty());

		ShadowToast.reset();
		// Opened with an empty store, the screen closes at once with the same toast.
		screen = Robolectric.buildActivity(EditCertificatesActivity.class).setup().get();
		assertEquals("No trusted certificates.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// loading the stored file again leaves no handle to it open
		CertificateManager.getInstance().loadTrustedCertificateStore();
		// On Linux, /proc/self/fd lists this process's open file descriptors as links. Resolving
		// each and comparing it with trusted.p12 shows the load closed its stream.
		String storeFile = new File(app.getFilesDir(), "trusted.p12").getCanonicalPath();
		for (File handle : new File("/proc/self/fd").listFiles()) {
			assertFalse(storeFile.equals(handle.getCanonicalPath()));
		}
	}
}
